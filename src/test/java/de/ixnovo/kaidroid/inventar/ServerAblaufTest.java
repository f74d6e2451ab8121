/*
 * Runs the Android client in Robolectric against a real KaiServer process that is started once per
 * class on a free loopback port with its own MariaDB database, and drives one long scenario
 * through the UI. Class setup starts the server and waits for its startup line in the log; class
 * teardown stops it and drops the database. The scenario calls daten() to create master data
 * through the server's services and inventory rows over JDBC. It then builds the session by hand
 * and works through search, the hit list, the detail tabs, a new movement, an edit with a photo,
 * and a refused new item. Helpers idle the main looper until background tasks finish, and flatten
 * view trees into bracketed text for comparison.
 */
package de.ixnovo.kaidroid.inventar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.caucho.hessian.client.HessianProxyFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.CacheManager;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefService;
import de.ixnovo.Kai.server.services.rubrikService.RubrikService;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.kaidroid.AlertDialogFragment;
import de.ixnovo.kaidroid.inventar.activities.AnmeldeActivity;
import de.ixnovo.kaidroid.inventar.activities.AuswahlActivity;
import de.ixnovo.kaidroid.inventar.activities.InventargutActivity;
import de.ixnovo.kaidroid.inventar.activities.SettingsActivity;
import de.ixnovo.kaidroid.inventar.activities.SucheActivity;
import de.ixnovo.kaidroid.inventar.tasks.BewegungenTask;
import de.ixnovo.kaidroid.inventar.tasks.HistorienTask;
import de.ixnovo.kaidroid.inventar.tasks.InventargutTask;
import de.ixnovo.kaidroid.inventar.tasks.SucheTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Der Client gegen den Server: der Test startet KaiServer (aus seinem Klassenpfad ohne android-all)
 * auf einem freien Port mit eigener Datenbank. Mandant, Buchungskreis, Standorte, Typen, Rubrik und
 * Freifelder legt er über die Dienste des Servers an, die Inventargüter, eine Bewegung und einen
 * Historiensatz mit SQL (ohne Lizenz lehnt der Server neue Inventargüter ab). Dann wie ein Benutzer:
 * Start, Einstellungen, Anmeldung (die Lizenzprüfung lehnt ab); hinter der Prüfung, mit der Sitzung,
 * wie RemoteLoginTask sie hinterlässt: Suche, Trefferliste, Inventargut mit seinen Reitern, neue
 * Bewegung, Bearbeiten mit Foto, erneutes Lesen, Neuanlage aus einer Nummer (die Lizenz lehnt ab).
 */
@RunWith(ServerAblaufTest.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerAblaufTest {

    /**
     * Hessian kommt aus dem Klassenlader des Tests, wie auf dem Gerät aus einem einzigen. In der
     * Sandbox ein zweites Mal geladen, liest Hessian seine Serializer auch über den übergeordneten
     * Klassenlader ("... does not implement com.caucho.hessian.io.Serializer").
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Keeps the default sandbox configuration and only excludes packages starting with
            // com.caucho., so Hessian classes come from the test's class loader and are not loaded
            // and instrumented a second time.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("com.caucho.").build();
        }
    }

    /**
     * Server URL without a database name; DB is appended for every connection except the DROP
     * statements.
     */
    private static final String MARIADB = System.getProperty("kai.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/");
    private static final String DB = "kai_test_droid";
    /**
     * Started in serverStarten and needed by serverBeenden; the shutdown hook also destroys it if
     * the JVM exits early.
     */
    private static Process server;
    private static int port;

    @BeforeClass
    public static void serverStarten() throws Exception {
        // Binds port 0 to get a free port and closes the socket before the server starts, so the
        // server can bind that port itself.
        try (ServerSocket frei = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = frei.getLocalPort();
        }
        sql("DROP DATABASE IF EXISTS " + DB);
        // Passes the test class path to the child JVM minus every entry containing android-all.
        // Surefire's class path property is preferred when present.
        String cp = Stream.of(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
                .filter(e -> !e.contains("android-all")).collect(Collectors.joining(File.pathSeparator));
        File log = new File("target/server-ablauf.log");
        // createDatabaseIfNotExist lets the server create the database that was just dropped, and
        // server.port makes it listen on the free port.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "-Dserver.port=" + port,
                "-DKai_dbName=" + MARIADB + DB + "?createDatabaseIfNotExist=true", "de.ixnovo.Kai.server.KaiServer")
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls the log up to 240 times at 500 ms, about two minutes. It stops at once with a
        // pointer to the log if the process has already exited.
        for (int i = 0; i < 240 && !Files.readString(log.toPath()).contains("Started KaiServer"); i++) {
            assertTrue("Server beendet, siehe " + log, server.isAlive());
            Thread.sleep(500);
        }
    }

    @AfterClass
    public static void serverBeenden() throws Exception {
        server.destroy();
        // Waits for the process to exit before dropping its database.
        server.waitFor();
        sql("DROP DATABASE IF EXISTS " + DB);
    }

    @Test
    public void ablauf() throws Exception {
        // Stores a fixed ANDROID_ID for the client.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f");

        // Start ohne Serveradresse: die Einstellungen
        AnmeldeActivity start = Robolectric.buildActivity(AnmeldeActivity.class).setup().get();
        Intent einst = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), einst.getComponent().getClassName());
        // Built from the intent the start screen sent, so the later receiveResult can deliver the
        // settings result back to the start screen as a reply to that very request.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, einst).setup().get();
        ((EditText) settings.findViewById(R.id.edtServerAddress)).setText("127.0.0.1");
        // Clears the SSL checkbox, so the client uses http on the port typed in below.
        settings.findViewById(R.id.chkSSLEnabled).performClick();
        ((EditText) settings.findViewById(R.id.edtServerPort)).setText("" + port);
        ((EditText) settings.findViewById(R.id.edtContextPath)).setText("/kai");
        settings.onClickBtnSave(null);
        shadowOf(start).receiveResult(einst, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        TextView tvInfo = start.findViewById(R.id.tvInfo);
        // The info text is filled once the start screen has processed the settings result; it must
        // begin with 03.00.
        warte(() -> tvInfo.getText().length() > 0);
        assertTrue(tvInfo.getText().toString(), tvInfo.getText().toString().startsWith("03.00"));

        // Master data has to exist before the login attempt, so that the refusal comes from the
        // licence check for mandant 01.
        User admin = daten();

        // Anmeldung: die Lizenzprüfung lehnt das Gerät ab
        ((EditText) start.findViewById(R.id.edtMandant)).setText("01");
        ((EditText) start.findViewById(R.id.edtUser)).setText("ADMIN");
        ((EditText) start.findViewById(R.id.edtPasswort)).setText("kaiadmin");
        start.findViewById(R.id.btnAnmelden).performClick();
        warte(() -> meldung(start) != null);
        assertEquals("Komponente KaiDroid ist für Mandant 01 nicht lizenziert.", meldung(start));
        KaiDroidApplication app = (KaiDroidApplication) start.getApplication();
        assertNull(app.getUserSession());

        // hinter der Prüfung: die Sitzung, wie RemoteLoginTask sie nach der Anmeldung hinterlässt
        RemoteServiceProvider sp = RemoteServiceProvider.getInstance();
        Mandant man = sp.getMandantenService().getMandant(admin, "01");
        // Buchungskreise grouped first by mandant and then by buckr, both sorted; mandant 01 with
        // buckr 0001 is the one daten() created.
        Map<String, Map<String, Buchungskreis>> buckrMap = new TreeMap<>();
        for (Buchungskreis b : sp.getMandantenService().getAllBuchungskreiseWithParams(admin, ManBuckrMode.ALL))
            buckrMap.computeIfAbsent(b.getMandant(), k -> new TreeMap<>()).put(b.getBuckr(), b);
        Buchungskreis buckr = buckrMap.get("01").get("0001");
        KaiDroidSessionData db = KaiDroidSessionData.getInstance();
        db.setManMap(new TreeMap<>(Map.of("01", man)));
        db.setBuckrMap(buckrMap);
        // Clears the caches before the session's mandant and buckr are set.
        CacheManager.resetCaches();
        db.setMandant(man);
        db.setBuckr(buckr);
        UserSession us = new UserSession(admin);
        app.setUser(us);
        app.setManHH(man, buckr);
        // getAllMandanten(ALL) liefert den Mandanten ohne Lizenz nicht: die Sitzung bekommt ihn, wie
        // UserSession.setMandant ihn mit Lizenz setzt
        setze(us, "mandant", man);
        setze(us, "buckr", buckr);
        // Buckr parameters are read from the service, just like mandant and buckr, and written
        // straight into the private fields of the session.
        setze(us, "buckrParams", sp.getMandantenService().getBuchungskreisParams(admin, buckr));
        us.getRightsFor(sp, man, buckr);
        app.getRemoteCon().setUser(admin.getUserid(), us.getProfile(2));

        // die Suchdaten lädt der Start, danach öffnet die Suche und seine Meldung endet
        SucheTask.getInstance().startAndAttach(wert(start, "sucheTaskCallback"), app, SucheTask.MODE_RESET);
        // Right after the start, the waiting message is shown; once SucheTask has finished, the
        // text is empty again.
        assertEquals(start.getString(R.string.msg_SucheTask_Waiting), tvInfo.getText().toString());
        warte(() -> !SucheTask.getInstance().isRunning());
        assertEquals("", tvInfo.getText().toString());

        // Suche nach der Bezeichnung: zwei Treffer, die Trefferliste
        SucheActivity suche = Robolectric.buildActivity(SucheActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) suche.findViewById(R.id.edtBez)).setText("Notebook");
        ((CheckBox) suche.findViewById(R.id.chbBez)).setChecked(true);
        // Both notebooks match the description Notebook, so a hit list opens instead of a single
        // item.
        suche.onClickBtnAnzeigen(suche.findViewById(R.id.btnAnzeigen));
        warte(() -> !InventargutTask.getInstance().isRunning());
        Intent liste = shadowOf(suche).getNextStartedActivity();
        assertEquals(AuswahlActivity.class.getName(), liste.getComponent().getClassName());
        AuswahlActivity auswahl = Robolectric.buildActivity(AuswahlActivity.class, liste).setup().get();
        ListView lv = auswahl.findViewById(R.id.lvList);
        shadowOf(lv).populateItems();
        // texte puts every non-empty visible text in brackets, in view tree order, so each row
        // contributes its eight column texts: 1000000001, IT, Notebook Müller, 0001, NB, G1, E1,
        // R101.
        assertEquals("[1000000001][IT][Notebook Müller][0001][NB][G1][E1][R101][1000000002][IT][Notebook Schmidt][0001][NB][G1][E1][R101]", texte(lv));

        // zurück: Bezeichnung leeren (das Feld behält den Fokus), Gebäude LG wählen, Anzeigen: der Drucker im LG
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EditText bez = suche.findViewById(R.id.edtBez);
        bez.requestFocus();
        bez.setText("");
        ((Spinner) suche.findViewById(R.id.llSpiGeb).findViewById(R.id.spi)).setSelection(2);
        // Changing the building selection starts SucheTask, and it has to finish before Anzeigen
        // is pressed.
        warte(() -> !SucheTask.getInstance().isRunning());
        assertEquals("", bez.getText().toString());
        suche.onClickBtnAnzeigen(suche.findViewById(R.id.btnAnzeigen));
        warte(() -> !InventargutTask.getInstance().isRunning());
        // Only the printer is in LG, so the single hit opens the detail screen directly, and the
        // session already holds that item.
        assertEquals(InventargutActivity.class.getName(), shadowOf(suche).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("1000000003", db.getKaiInv().getDtaInv().pKey.nummer.toExternalString().trim());
        // nach dem Neuaufbau schreibt das Feld in die Auswahl der Sitzung
        eingabe(bez, "Drucker");
        assertEquals("Drucker", db.getSelects().getBez().toExternalString().trim());

        // das erste öffnen: Grunddaten, Rubriken (Bewegungen, Freifelder), Foto, Historie
        Intent invIntent = oeffne(auswahl, lv);
        InventargutActivity inv = inventargut(invIntent);
        assertEquals(List.of("Grunddaten", "Wartung", "Techn. Daten", "Foto", "Historie"), reiter(inv));
        assertTrue(reiterText(inv, 0).contains("[Notebook Müller][Beschreibung][Arbeitsplatzrechner Vertrieb]"));
        assertTrue(reiterText(inv, 0).contains("[R101 Büro 101]"));
        // The movement inserted with SQL shows its WDATUM 20260301 as 01.03.2026, next to its
        // WTEXT.
        assertTrue(reiterText(inv, 1).endsWith("[Wartungsdatum][Bemerkung][01.03.2026][Akku getauscht]"));
        // The Techn. Daten tab shows the free field SERIE from the compressed freeitemsdata of
        // 1000000001.
        assertEquals("[Seriennummer][SN-4711]", reiterText(inv, 2));
        assertTrue(reiterText(inv, 4).endsWith("[02.01.2026][ADMIN][Inventargut angelegt]"));

        // neue Bewegung
        pager(inv).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The button is looked up in the page that is currently visible, because the ViewPager
        // also keeps its neighbouring pages as children.
        inv.onClickBtnBewNew(sichtbar(pager(inv)).findViewById(R.id.btnBewNew));
        shadowOf(Looper.getMainLooper()).idle();
        View bew = inv.getSupportFragmentManager().findFragmentByTag("FRAGMENTBEW").getView();
        // edits returns fields in depth-first order: first the date WDATUM, then the text WTEXT.
        List<EditText> felder = edits(bew);
        eingabe(felder.get(0), "15.04.2026");
        eingabe(felder.get(1), "Display geprüft");
        bew.findViewById(R.id.btnBewSpeichern).performClick();
        warte(() -> !InventargutTask.getInstance().isRunning());
        // The new movement is listed before the one from SQL.
        assertTrue(reiterText(inv, 1).endsWith("[15.04.2026][Display geprüft][01.03.2026][Akku getauscht]"));

        // Bearbeiten: Bezeichnung und Foto, Speichern
        shadowOf(inv).clickMenuItem(R.id.bearbeiten);
        shadowOf(Looper.getMainLooper()).idle();
        // Switches to tab 0 only so that llBez is in the visible page; the returned text is not
        // used.
        reiterText(inv, 0);
        eingabe(edits(inv.findViewById(R.id.llBez)).get(0), "Notebook Müller (neu)");
        // Switches to the Foto tab so that btnUpload can be found.
        reiterText(inv, 3);
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.jpg");
        // A 64 by 48 image saved as JPEG; after saving and reading it back, its width of 64 shows
        // that the photo made the round trip.
        Bitmap bild = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bild.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bild.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        inv.findViewById(R.id.btnUpload).performClick();
        // Answers the picker request that btnUpload started with RESULT_OK and the file's Uri, as
        // a picker would.
        shadowOf(inv).receiveResult(shadowOf(inv).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg)));
        warte(() -> db.getKaiInv().getFotoDaten() != null);
        shadowOf(inv).clickMenuItem(R.id.speichern);
        // Saving succeeded when the detail screen finishes itself.
        warte(inv::isFinishing);
        // Only history rows after the creation entry are counted. hisdetail is joined only for
        // BEZEICHNUNG, and abfrage drops null columns, so the photo entry consists of its text
        // alone.
        assertEquals(List.of("Inventargut geändert BEZEICHNUNG Notebook Müller (neu)", "Foto wurde eingefügt."),
                abfrage("select h.text1, d.feldname, d.newvalue from historie h left join hisdetail d on d.zeitstempel=h.zeitstempel"
                        + " and d.feldname='BEZEICHNUNG' where h.nummer='1000000001' and h.zeitstempel>'202601021200000000' order by h.zeitstempel"));
        // The new movement got lfdnr 2 after the SQL row with lfdnr 1, and its date is stored as
        // 20260415.
        assertEquals(List.of("1000000001 WART 2 WDATUM 20260415", "1000000001 WART 2 WTEXT Display geprüft"),
                abfrage("select nummer, rubrik, lfdnr, name, value from bewcolvalue where lfdnr=2 order by name"));

        // zurück in der Liste: erneut gelesen, mit Foto und Historie
        shadowOf(auswahl).receiveResult(invIntent, shadowOf(inv).getResultCode(), shadowOf(inv).getResultIntent());
        inventargut(oeffne(auswahl, lv));
        byte[] foto = db.getKaiInv().getFotoDaten();
        assertEquals(64, android.graphics.BitmapFactory.decodeByteArray(foto, 0, foto.length).getWidth());
        // Three history entries: the creation from SQL, the changed description, and the inserted
        // photo.
        assertEquals(3, db.getKaiInv().getHistorie().size());

        // neues Inventargut aus seiner Nummer: INVGET INUM, Speichern lehnt die Lizenz ab
        shadowOf(suche).clickMenuItem(R.id.invNeu);
        shadowOf(Looper.getMainLooper()).idle();
        View invNeu = suche.getSupportFragmentManager().findFragmentByTag("FRAGMENTINVNEU").getView();
        ((EditText) invNeu.findViewById(R.id.edtNummer)).setText("1000000010");
        invNeu.findViewById(R.id.btnOkay).performClick();
        warte(() -> !InventargutTask.getInstance().isRunning());
        Intent neuIntent = shadowOf(suche).getNextStartedActivityForResult().intent;
        // An item that does not exist yet is opened straight into edit mode.
        assertTrue(neuIntent.hasExtra(InventargutActivity.INV_EDIT));
        InventargutActivity neu = Robolectric.buildActivity(InventargutActivity.class, neuIntent).setup().get();
        eingabe(edits(neu.findViewById(R.id.llBez)).get(0), "Beamer");
        shadowOf(neu).clickMenuItem(R.id.speichern);
        warte(() -> meldung(neu) != null);
        assertEquals("Mandant 01 ist nicht lizenziert.", meldung(neu));
        // The refusal leaves the screen open, and no inventory row is written.
        assertFalse(neu.isFinishing());
        assertEquals(List.of(), abfrage("select nummer from inventar where nummer='1000000010'"));
    }

    /**
     * Die Stammdaten über die Dienste des Servers (Standorte und Typen gehen durch den
     * Nachrichtendienst), die Inventargüter mit SQL. Gibt den angemeldeten ADMIN zurück.
     */
    private static User daten() throws Exception {
        // Logs in with the password encrypted by B2Utils.encryptAES, the same way the client sends
        // it.
        RemoteServiceProvider sp = RemoteServiceProvider.getInstance();
        User admin = sp.getUserService().login("", "ADMIN", B2Utils.encryptAES("kaiadmin"), false);
        // Common JSON prefix, so every record belongs to mandant 01 and buckr 0001.
        String mb = "'mandant':'01','buckr':'0001',";
        sp.getMandantenService().saveMandant(admin, pojo(Mandant.class, "{'mandant':'01','bezeichnung':'Testmandant'}"));
        sp.getMandantenService().saveBuchungskreis(admin, pojo(Buchungskreis.class, "{" + mb + "'bezeichnung':'Test',"
                + "'invnumformatclass':'de.ixnovo.Kai.formatter.GenericPattern10'}"));
        sp.getStandortService().saveStandort1(admin, pojo(Standort1.class, "{" + mb + "'standort1':'G1','bezeichnung':'Hauptgebäude'}"));
        // Only G1 gets floor E1 and room R101; LG has none, so the printer is later given blank
        // floor and room.
        sp.getStandortService().saveStandort1(admin, pojo(Standort1.class, "{" + mb + "'standort1':'LG','bezeichnung':'Lager'}"));
        sp.getStandortService().saveStandort2(admin, pojo(Standort2.class, "{" + mb + "'standort1':'G1','standort2':'E1','bezeichnung':'EG'}"));
        sp.getStandortService().saveStandort3(admin, pojo(Standort3.class, "{" + mb + "'standort1':'G1','standort2':'E1','standort3':'R101','bezeichnung':'Büro 101'}"));
        sp.getTypService().saveHaupttyp(admin, pojo(HauptTyp.class, "{" + mb + "'haupttyp':'IT','bezeichnung':'EDV'}"));
        sp.getTypService().saveUntertyp(admin, pojo(UnterTyp.class, "{" + mb + "'haupttyp':'IT','untertyp':'NB','bezeichnung':'Notebook'}"));
        // Rubrik and free field services are called directly over Hessian through dienst.
        dienst(RubrikService.class).saveRubrik(admin, pojo(Rubrik.class, "{" + mb + "'rubrik':'WART','bezeichnung':'Wartung','pos':1,'bewegung':true,'aenderbar':true}"));
        String fd = "{" + mb + "'haupttyp':'','untertyp':'','kategorie':'Manuell','pflichtfeld':0,";
        FreifeldDefService fds = dienst(FreifeldDefService.class);
        fds.saveFreifeldDef(admin, pojo(FreifeldDef.class, fd + "'name':'WDATUM','bezeichnung':'Wartungsdatum','datatyp':'Datum','dateformat':'31.12.2004','rubrik':'WART','pos':1}"), true);
        fds.saveFreifeldDef(admin, pojo(FreifeldDef.class, fd + "'name':'WTEXT','bezeichnung':'Bemerkung','datatyp':'Text','len':40,'rubrik':'WART','pos':2}"), true);
        // SERIE belongs to rubrik TECHDAT, which is the one shown on the Techn. Daten tab.
        fds.saveFreifeldDef(admin, pojo(FreifeldDef.class, fd + "'name':'SERIE','bezeichnung':'Seriennummer','datatyp':'Text','len':20,'rubrik':'TECHDAT','pos':1}"), true);

        // Five placeholders: number, untertyp, description, beschreibung and freeitemsdata; all
        // other columns are fixed.
        String spalten = "insert into inventar (mandant, haushalt, nummer, haupttyp, untertyp, bezeichnung, beschreibung, gebaeude, etage, raum,"
                + " kzabgang, datumzugang, menge, freeitemsdata, withfoto) values ('01','0001',?,'IT',?,?,?,'G1','E1','R101',' ','20260102',1,?,' ')";
        sql(spalten, "1000000001", "NB", "Notebook Müller", "Arbeitsplatzrechner Vertrieb", B2Utils.compress("<SERIE>SN-4711</SERIE>"));
        sql(spalten, "1000000002", "NB", "Notebook Schmidt", "Arbeitsplatzrechner Einkauf", "");
        // The printer has a blank untertyp. The update then moves it to LG with blank floor and
        // room.
        sql(spalten, "1000000003", " ", "Drucker Flur", "Laserdrucker", "");
        sql("update inventar set gebaeude='LG', etage=' ', raum=' ' where nummer='1000000003'");
        // The later history query uses this timestamp as its lower bound.
        sql("insert into historie (mandant, haushalt, nummer, zeitstempel, userid, text1, text2)"
                + " values ('01','0001','1000000001','202601021200000000','ADMIN','Inventargut angelegt',' ')");
        sql("insert into bewegungen (mandant, haushalt, nummer, rubrik, lfdnr) values ('01','0001','1000000001','WART',1)");
        sql("insert into bewcolvalue (mandant, haushalt, nummer, rubrik, lfdnr, name, value) values"
                + " ('01','0001','1000000001','WART',1,'WDATUM','20260301'), ('01','0001','1000000001','WART',1,'WTEXT','Akku getauscht')");
        return admin;
    }

    private static <T> T pojo(Class<T> typ, String json) throws Exception {
        // Single quotes are replaced by double quotes before Jackson parses the text, so no value
        // may contain an apostrophe.
        return new ObjectMapper().readValue(json.replace('\'', '"'), typ);
    }

    private static <T> T dienst(Class<T> api) throws Exception {
        HessianProxyFactory f = new HessianProxyFactory();
        f.setOverloadEnabled(true);
        String name = api.getSimpleName();
        return api.cast(f.create(api, "http://127.0.0.1:" + port + "/kai/" + Character.toLowerCase(name.charAt(0)) + name.substring(1)));
    }

    private static Connection verbindung(String db) throws Exception {
        Properties p = new Properties();
        p.setProperty("user", "root");
        p.setProperty("password", "");
        // Connects through the MariaDB driver class directly, as root with an empty password.
        return new org.mariadb.jdbc.Driver().connect(MARIADB + db, p);
    }

    private static void sql(String sql, Object... werte) throws Exception {
        // DROP statements connect without a database, because the database may not exist yet.
        try (Connection c = verbindung(sql.startsWith("DROP") ? "" : DB); var st = c.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1, so the value at index i goes to placeholder i +
            // 1.
            for (int i = 0; i < werte.length; i++)
                st.setObject(i + 1, werte[i]);
            st.execute();
        }
    }

    /** je Zeile die Spalten mit Leerzeichen getrennt */
    private static List<String> abfrage(String sql) throws Exception {
        List<String> zeilen = new ArrayList<>();
        try (Connection c = verbindung(DB); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> z = new ArrayList<>();
                // Null columns are skipped and the others trimmed, so a row with two nulls joins
                // only its remaining values.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    if (rs.getString(i) != null)
                        z.add(rs.getString(i).trim());
                zeilen.add(String.join(" ", z));
            }
        }
        return zeilen;
    }

    private static void setze(Object o, String name, Object wert) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, wert);
    }

    private static <T> T wert(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static void warte(BooleanSupplier fertig) throws InterruptedException {
        // Tries up to 600 times at 50 ms, about 30 seconds. The main looper is idled before every
        // check so that callbacks from background tasks run.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (fertig.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("Zeit abgelaufen");
    }

    private static String meldung(FragmentActivity a) {
        AlertDialogFragment m = (AlertDialogFragment) a.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
        // Returns null while no dialog fragment is shown, so warte can wait for it.
        return m == null ? null : m.getArguments().getString(AlertDialogFragment.ARG_MESSAGE);
    }

    private static Intent oeffne(AuswahlActivity auswahl, ListView lv) throws InterruptedException {
        shadowOf(lv).performItemClick(0);
        warte(() -> !InventargutTask.getInstance().isRunning());
        return shadowOf(auswahl).getNextStartedActivityForResult().intent;
    }

    private static InventargutActivity inventargut(Intent intent) throws InterruptedException {
        InventargutActivity inv = Robolectric.buildActivity(InventargutActivity.class, intent).setup().get();
        // A detail screen is ready only when both the history and movement loads have finished.
        warte(() -> !HistorienTask.getInstance().isRunning() && !BewegungenTask.getInstance().isRunning());
        return inv;
    }

    private static ViewPager pager(InventargutActivity inv) {
        return inv.findViewById(R.id.pager);
    }

    private static List<String> reiter(InventargutActivity inv) {
        TabLayout tabs = inv.findViewById(R.id.tabs);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++)
            l.add(((TextView) tabs.getChildAt(i)).getText().toString());
        return l;
    }

    /** wählt den Reiter und gibt seine sichtbaren Texte zurück */
    private static String reiterText(InventargutActivity inv, int nr) {
        pager(inv).setCurrentItem(nr);
        shadowOf(Looper.getMainLooper()).idle();
        return texte(sichtbar(pager(inv)));
    }

    private static View sichtbar(ViewPager pager) {
        // The ViewPager also keeps neighbouring pages as children; only the visible one is
        // returned, or null if there is none.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE)
                return pager.getChildAt(i);
        return null;
    }

    private static String texte(View v) {
        StringBuilder sb = new StringBuilder();
        // An invisible view and everything below it contribute nothing.
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append('[').append(((TextView) v).getText()).append(']');
        // For a Spinner only the selected item's view is included.
        if (v instanceof android.widget.Spinner && ((android.widget.Spinner) v).getSelectedView() != null)
            sb.append(texte(((android.widget.Spinner) v).getSelectedView()));
        if (v instanceof ListView)
            shadowOf((ListView) v).populateItems();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texte(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static List<EditText> edits(View v) {
        List<EditText> l = new ArrayList<>();
        if (v instanceof EditText)
            l.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                l.addAll(edits(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    /** Eingabe und Verlassen des Feldes (sein TextValidator übernimmt den Wert) */
    private static void eingabe(EditText edt, String text) {
        edt.requestFocus();
        edt.setText(text);
        edt.clearFocus();
        // Calls the focus listener with hasFocus false after clearFocus. The field must have a
        // listener, or this throws NullPointerException.
        edt.getOnFocusChangeListener().onFocusChange(edt, false);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
