/*
 * Robolectric tests of SucheActivity, run on a session built by hand rather than by a login. The
 * setup resets the KaiDroidSessionData singleton and fills it with one Mandant, one Buchungskreis,
 * a UserSession and a Selects whose pick lists are empty except for one free item and one movement
 * rubric. It then builds the activity and drains the main looper. Each test works on the
 * activity's views and fragments, and checks the tab titles, the refusal of an Inventargut number,
 * the page count after the pager is rebuilt, or that a date whose flag was cleared is dropped from
 * the selection.
 */
package de.ixnovo.kaidroid.inventar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.kaidroid.AlertDialogFragment;
import de.ixnovo.kaidroid.inventar.activities.SucheActivity;
import de.ixnovo.kaidroid.inventar.sonstiges.Selects;
import de.ixnovo.kaidroid.inventar.sonstiges.SucheBewegungContext;
import de.ixnovo.kaidroid.inventar.tasks.InventargutTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Die Suchmaske, wie sie nach Anmeldung und SucheTask mit den Auswahllisten der Sitzung öffnet.
 */
@RunWith(RobolectricTestRunner.class)
public class SucheTest {

    private SucheActivity suche;

    @Before
    public void angemeldet() throws Exception {
        // The session is a shared instance, so it is reset first; otherwise values from an earlier
        // test would carry into this one.
        KaiDroidSessionData.reset();
        KaiDroidSessionData sitzung = KaiDroidSessionData.getInstance();
        Mandant mandant = new Mandant();
        mandant.setMandant("01");
        Buchungskreis buckr = new Buchungskreis();
        buckr.setMandant("01");
        buckr.setBuckr("0001");
        // Map.of gives unmodifiable maps; the outer key "01" ties the Buchungskreis map to the
        // Mandant, and "0001" picks the Buchungskreis inside it.
        sitzung.setManMap(Map.of("01", mandant));
        sitzung.setBuckrMap(Map.of("01", Map.of("0001", buckr)));
        sitzung.setMandant(mandant);
        sitzung.setBuckr(buckr);
        // Sitzung wie nach der Anmeldung (setManHH liest Mandant und Buchungskreis beim Server)
        UserSession benutzer = new UserSession(new User());
        // The private field buckr is set directly by reflection. If it is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        Field feld = UserSession.class.getDeclaredField("buckr");
        feld.setAccessible(true);
        feld.set(benutzer, buckr);
        ((KaiDroidApplication) RuntimeEnvironment.getApplication()).setUser(benutzer);

        // Each pick list is given as an empty ArrayList, so the tabs are built from known content:
        // no list entries, one free item and one movement rubric.
        Selects selects = new Selects();
        selects.sethTypeList(new ArrayList<>());
        selects.setuTypeList(new ArrayList<>());
        selects.setGebList(new ArrayList<>());
        selects.setEtageList(new ArrayList<>());
        selects.setRaumList(new ArrayList<>());
        selects.setOrgEinheitList(new ArrayList<>());
        selects.setBereichList(new ArrayList<>());
        selects.getDtaFreeItems().add(new DtaFreeItem());
        SucheBewegungContext wartung = new SucheBewegungContext();
        // Rubric key WART, display name Wartung; reiterAusDenAuswahllisten expects a tab with this
        // name.
        wartung.getRubrik().pKey.rubrik.setContent("WART");
        wartung.getRubrik().data.bezeichnung.setContent("Wartung");
        selects.setBewegungen(List.of(wartung));
        sitzung.setSelects(selects);

        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs posted work, such as fragment transactions, before a test reads the views.
        suche = Robolectric.buildActivity(SucheActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reiterAusDenAuswahllisten() {
        TabLayout tabs = suche.findViewById(R.id.tabs);

        List<String> reiter = new ArrayList<>();
        // The children of the tab strip are read in order as TextViews, so the assertion checks
        // both the titles and their order.
        for (int i = 0; i < tabs.getChildCount(); i++)
            reiter.add(((TextView) tabs.getChildAt(i)).getText().toString());
        // These are the four tabs with the single rubric from setup;
        // ohneBewegungenNachDemNeuaufbau expects three pages once the rubric list is empty.
        assertEquals(List.of("Grunddaten", "Freie Suchfelder", "Wartung", "Art der Anzeige"), reiter);
    }

    /**
     * Nummern ab 98/99 legt "Neues Inventargut" nicht an.
     */
    @Test
    public void neuesInventargutNichtMit98() {
        SucheActivity.InvNeuFragment invNeu = new SucheActivity.InvNeuFragment();
        invNeu.show(suche.getSupportFragmentManager(), "INVNEU");
        // 98000123 begins with 98, the case the method comment says is refused.
        invNeu.setData("98000123");
        shadowOf(Looper.getMainLooper()).idle();

        // A refusal must show the AlertDialogFragment with msg_InvNeu_nummer, start no
        // InventargutTask, and leave the INVNEU dialog in place.
        AlertDialogFragment meldung = (AlertDialogFragment) suche.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
        assertNotNull(meldung);
        assertEquals(suche.getString(R.string.msg_InvNeu_nummer), meldung.getArguments().getString(AlertDialogFragment.ARG_MESSAGE));
        assertFalse(InventargutTask.getInstance().isRunning());
        assertNotNull(suche.getSupportFragmentManager().findFragmentByTag("INVNEU"));
    }

    /**
     * Der neue Buchungskreis hat keine Bewegungsrubrik mehr: der Reiter "Wartung" fällt weg.
     */
    @Test
    public void ohneBewegungenNachDemNeuaufbau() {
        ((ViewPager) suche.findViewById(R.id.pager)).setCurrentItem(2);
        // Index 2 is the Wartung tab, so the pager is rebuilt while the page being removed is the
        // current one.
        shadowOf(Looper.getMainLooper()).idle();
        // Emptying the movements in the session and then calling refreshPagerAdapter plays the
        // switch to a Buchungskreis without a movement rubric.
        KaiDroidSessionData.getInstance().getSelects().setBewegungen(List.of());
        suche.refreshPagerAdapter();
        shadowOf(Looper.getMainLooper()).idle();

        // Three pages are left: Grunddaten, Freie Suchfelder and Art der Anzeige.
        assertEquals(3, ((ViewPager) suche.findViewById(R.id.pager)).getAdapter().getCount());
    }

    /**
     * Ein Datum, dessen Kennzeichen wieder geleert wurde, bleibt nicht in der Suche.
     */
    @Test
    public void verborgenesDatumNichtInDerSuche() throws Exception {
        ((ViewPager) suche.findViewById(R.id.pager)).setCurrentItem(3);
        // Index 3 is the fourth tab, Art der Anzeige; selecting it brings the flag spinner and
        // date fields that the test looks up into the pager.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner kennzVon = suche.findViewById(R.id.llSpiKennzVon).findViewById(R.id.spi);
        // Position 1 sets the flag; position 0, chosen further down, clears it again.
        kennzVon.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        EditText von = suche.findViewById(R.id.edtVon);
        von.requestFocus();
        von.setText("01.03.2026");
        von.clearFocus();
        // The listener is called directly with hasFocus false, as when the field is left, so that
        // the typed date is taken into the session's Selects; the next assertion checks this.
        von.getOnFocusChangeListener().onFocusChange(von, false);
        assertEquals("01.03.2026", KaiDroidSessionData.getInstance().getSelects().getVon().toExternalString().trim());
        kennzVon.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        // pagerAdapter is private and is read by reflection. getMethod finds only public methods,
        // so getSelectDaten must stay public for this lookup; setAccessible covers a non-public
        // adapter class.
        Field feld = SucheActivity.class.getDeclaredField("pagerAdapter");
        feld.setAccessible(true);
        Object seiten = feld.get(suche);
        Method lesen = seiten.getClass().getMethod("getSelectDaten");
        lesen.setAccessible(true);
        // Reading the selection data is the step that must drop the date whose flag was cleared,
        // which leaves von empty.
        lesen.invoke(seiten);
        assertTrue(KaiDroidSessionData.getInstance().getSelects().getVon().isContentEmpty());
    }
}
