/*
 * Synchronises inventory data between a server and a local SQL database for one user,
 * Buchungskreis and device (resourceid), following an action code fixed in the constructor. The
 * constructor decides which service provider talks to the server and which provider's database
 * receives the rows, and for download and file export it writes the encrypted licence into that
 * database. execute then runs the download, upload or reset flow. Each download step clears the
 * local rows of one table group and refills them from server queries that are paged with a token
 * until a short page arrives, and later steps read keys that earlier steps wrote. Upload walks the
 * device's local gangs and sends count results, photos and statuses, then compares control
 * numbers; both flows append to a protocol list that getLog and saveLog expose.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.IB2Thread;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiBereichPKey;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvFoto;
import de.ixnovo.Kai.data.DtaInvFotoGetReq;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPKey;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvFotoTmp;
import de.ixnovo.Kai.data.DtaInvFotoTmpGetReq;
import de.ixnovo.Kai.data.DtaInvFotoTmpPutReq;
import de.ixnovo.Kai.data.DtaInvFremd;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaResIDPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListeData;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.spring.SQLHelper;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Each instance holds the state of one run. The protocol list grows with every writeProtocol call
 * and is cleared only in the backup branches of execute, so calling execute twice on one instance
 * accumulates both runs' entries. Subclasses provide the database dump and the progress display.
 */
public abstract class AbstractSync {
    /**
     * Compared only with FILEEXP and FILEIMP. FILEEXP switches the log verb from "geladen" to
     * "exportiert" and makes loadInventur keep gangs whose status is 2 or more; FILEIMP stops
     * saveZaehlliste from deleting finished gangs from the local tables.
     */
    private SyncMode mode;
    private User user;
    private Buchungskreis buckr;
    /**
     * Device id. Local queries pad it to 8 characters with B2Convert.fill, while the server check
     * in saveZaehlliste compares it case-insensitively against the trimmed server value.
     */
    private String resourceid;
    /**
     * Local database handle: download writes into it and upload reads from it. The constructor
     * takes it from whichever provider is not used for server calls; an action code that matches
     * none of the branches leaves it null.
     */
    private AbstractSql sql;
    /**
     * One of "!sync", "!download", "!upload", "!fileImport", "!fileExport" or "!reset"; it selects
     * both the provider roles in the constructor and the branch in execute.
     */
    private String actionCode;
    /**
     * Read only by the "!upload" and "!reset" branches of execute, where it triggers a dump of the
     * local database and a separate log file.
     */
    private boolean backup;

    /**
     * Holds the raw protocol entries as Strings in the order they were written; getLog and saveLog
     * cast each entry to String.
     */
    private List protocol = new ArrayList();
    /**
     * writeProtocol casts every element to ProgressListener and forwards each message to it.
     */
    private List syncStatusListener = new ArrayList();
    /**
     * Provider used for all server-side calls (B2Connection, Mandanten and User services, licence,
     * control numbers).
     */
    private ServiceProvider serviceProvider;

    /**
     * Returns a new list in which every protocol entry has its CR and LF characters removed, so a
     * message such as "Gang 1/2:\n  Datenübertragung erfolgreich." becomes a single line; the
     * protocol list itself keeps the line breaks.
     */
    public List getLog() {
        List out = new ArrayList();
        protocol.forEach(o -> {
            out.add(((String) o).replaceAll("[\r\n]", ""));
        });
        return (List) out.stream().collect(Collectors.toList());
    }

    /**
     * actionCode must not be null, since it is compared with equals before any other check. For
     * "!sync", "!download", "!fileImport", "!fileExport" and "!reset", this side's provider serves
     * the server calls and the other provider's SQL bean becomes sql; "!upload" swaps the two
     * roles.
     */
    protected AbstractSync(ServiceProvider thisServiceProvider, ServiceProvider otherServiceProvider, User user, Buchungskreis buckr, String resourceid, SyncMode mode, String actionCode, boolean backup) {
        super();
        this.user = user;
        this.buckr = buckr;
        this.resourceid = resourceid;
        this.mode = mode;
        this.actionCode = actionCode;
        this.backup = backup;
        if (actionCode.equals("!sync")) {
            this.serviceProvider = thisServiceProvider;
            this.sql = otherServiceProvider.getSqlBean().get();
        } else if (actionCode.equals("!download")) {
            this.serviceProvider = thisServiceProvider;
            this.sql = otherServiceProvider.getSqlBean().get();
        } else if (actionCode.equals("!upload")) {
            // Upload is the only code that swaps roles: the other provider performs the server
            // calls and this side's database is the source read by saveZaehlliste.
            this.serviceProvider = otherServiceProvider;
            this.sql = thisServiceProvider.getSqlBean().get();
        } else if (actionCode.equals("!fileImport")) {
            this.serviceProvider = thisServiceProvider;
            this.sql = otherServiceProvider.getSqlBean().get();
        } else if (actionCode.equals("!fileExport")) {
            this.serviceProvider = thisServiceProvider;
            this.sql = otherServiceProvider.getSqlBean().get();
        } else if (actionCode.equals("!reset")) {
            this.serviceProvider = thisServiceProvider;
            this.sql = otherServiceProvider.getSqlBean().get();
        }
        // Before a download or file export the target database's btfsystem table receives the
        // encrypted licence from the server-side provider's licence service, which updates every
        // row of that table.
        if (actionCode.equals("!download") || actionCode.equals("!fileExport")) {
            try {
                sql.executeUpdate("update btfsystem set lizenz=?", new String[]{
                        serviceProvider.getLizenzService().getEncryptedLizenz()
                });
            } catch (SQLException | ParseException | LizenzException x) {
                // SQL, parse and licence failures are wrapped into an unchecked exception carrying
                // the cause returned by B2Utils.getCause, so construction fails rather than
                // returning a half-prepared object.
                throw new RuntimeException("Lizenzfehler", B2Utils.getCause(x));
            }
        }
    }

    @SneakyThrows
    public void execute(IB2Thread thread) {
        // Download order matters: loadInventur fills gangliste, raumliste and abistamm, which
        // loadStandorte, loadInventar, loadInventarFoto and the two temporary loaders read back as
        // their keys. Any exception in the block resets the local data for the Buchungskreis.
        if (actionCode.equals("!download")) {
            // The Buchungskreis pojo is converted once into the mandant/haushalt key that every
            // loader uses both as SQL parameter and as the server query key.
            DtaMandantPKey buckrPKey = (DtaMandantPKey) PojoConverter.convertToDataGroup(buckr, DtaMandantPKey.class);
            try {
                // Mandanten Buchungskreise
                writeProtocol("------------------------------");
                writeProtocol("| Mandanten / Buchungskreise |");
                writeProtocol("------------------------------");
                // Mandant and Buchungskreis rows are written first; their return value is not
                // checked because loadMandanten either returns true or throws.
                loadMandanten(thread, user);
                // Inventur-Daten
                writeProtocol("------------------");
                writeProtocol("| Inventur-Daten |");
                writeProtocol("------------------");
                // When loadInventur reports no usable gangs, the download stops before any master
                // data is loaded; the Mandant rows written just before stay in place and no reset
                // runs on this path.
                if (!loadInventur(thread, buckrPKey, resourceid)) {
                    writeProtocol("Keine Inventur-Gänge für Gerät " + resourceid + " vorhanden.");
                    return;
                }
                // Stammdaten
                writeProtocol("--------------");
                writeProtocol("| Stammdaten |");
                writeProtocol("--------------");
                // Users and permissions are replaced before the location and master data.
                // loadStandorte needs the raumliste rows written by loadInventur to know which
                // buildings, floors and rooms to fetch.
                loadUser(thread);
                loadStandorte(thread, buckrPKey);
                loadRubriken(thread, buckrPKey);
                loadTypen(thread, buckrPKey);
                loadOrgEinheiten(thread, buckrPKey);
                loadMengenEinheiten(thread, buckrPKey);
                loadTabellen(thread, buckrPKey);
                loadMuster(thread, buckrPKey);
                loadMusterFoto(thread, buckrPKey);
                // Inventar
                writeProtocol("------------------");
                writeProtocol("| Inventar-Daten |");
                writeProtocol("------------------");
                // loadInventar must run before loadInventarFoto, because the photo step finds the
                // local photo rows to delete through matching inventar rows.
                loadInventar(thread, buckrPKey);
                loadInventarFoto(thread, buckrPKey);
                // Both temporary loaders iterate the local gangliste rows of the Buchungskreis
                // rather than asking the server for gangs.
                loadInventarTmp(thread, buckrPKey);
                loadInventarFotoTmp(thread, buckrPKey);
                // Prüfung
                writeProtocol("----------------------------");
                writeProtocol("| Prüfung Datenübertragung |");
                writeProtocol("----------------------------");
                // A failed control-number check resets and throws; that exception is caught by the
                // handler below, which calls resetDatabase again and wraps the message into the
                // final exception.
                if (!checkDownload(thread, buckr)) {
                    resetDatabase(thread, buckr);
                    throw new Exception("Bei der Synchronisation sind Fehler aufgetreten.\n"
                            + "Bitte kontrollieren Sie das Übertragungsprotokoll.\n\n"
                            + "Die übertragenen Daten werden wieder gelöscht.");
                }
            } catch (Exception ex) {
                // B2Protocol.error returns the throwable whose message is shown to the caller; it
                // is captured before the reset so the reset's own failure cannot replace it.
                Throwable cause = B2Protocol.getInstance().error(ex);
                try {
                    // A failing reset is only printed, so the original download error is still the
                    // one rethrown.
                    resetDatabase(thread, buckr);
                } catch (Exception ex1) {
                    B2Protocol.getInstance().printError(ex1);
                }
                throw new Exception("Bei der Synchronisation sind Fehler aufgetreten:\n"
                        + cause.getMessage()
                        + "\n\nBitte kontrollieren Sie das Übertragungsprotokoll.\n\n"
                        + "Die übertragenen Daten werden wieder gelöscht.", cause);
            }
        } else if (actionCode.equals("!upload")) {
            // With backup set, the local database is dumped before the upload and the upload's
            // protocol is written next to the dump; without it the upload runs directly.
            if (backup) {
                Date now = new Date();
                String date = new SimpleDateFormat("yyyyMMdd").format(now);
                String time = new SimpleDateFormat("HHmmss").format(now);
                // The dump base name is DumpDir (with "../dump" passed as fallback), then the
                // fixed prefix, user id, date yyyyMMdd, time HHmmss, mandant, resourceid and
                // "_SPL", for example
                // <dir>/Kai-03.00_<user>_<yyyyMMdd>-<HHmmss>_<mandant>_<device>_SPL; ".zip" and
                // ".log" are appended for the two files.
                String filename = B2Parameter.getInstance().get("DumpDir", "../dump") + "/Kai-03.00"
                        + "_" + user.getUserid()
                        + "_" + date + "-" + time
                        + "_" + buckr.getMandant()
                        + "_" + resourceid
                        + "_SPL";
                setProgressBar(thread, "Sicherung der lokalen Datenbank", 0, 0);
                writeProtocol("Sicherung der lokalen Datenbank nach " + filename);
                dumpDatabase(filename + ".zip", user.getUserid(), resourceid, buckr.getMandant(), sql);
                // Clearing the protocol after the dump makes the ".log" file contain only entries
                // written by the upload itself.
                protocol.clear();
                try {
                    saveZaehlliste(thread, (DtaMandantPKey) PojoConverter.convertToDataGroup(buckr, DtaMandantPKey.class), resourceid);
                } finally {
                    saveLog(filename + ".log");
                }
            } else {
                saveZaehlliste(thread, (DtaMandantPKey) PojoConverter.convertToDataGroup(buckr, DtaMandantPKey.class), resourceid);
            }
        } else if (actionCode.equals("!reset")) {
            // Reset with backup dumps first, clears the protocol and then deletes the local data.
            // saveLog is not in a finally block here, so a reset that throws leaves no ".log"
            // file.
            if (backup) {
                setProgressBar(thread, "Sicherung der lokalen Datenbank", 0, 0);
                Date now = new Date();
                String date = new SimpleDateFormat("yyyyMMdd").format(now);
                String time = new SimpleDateFormat("HHmmss").format(now);
                String filename = B2Parameter.getInstance().get("DumpDir", "../dump") + "/Kai-03.00"
                        + "_" + user.getUserid()
                        + "_" + date + "-" + time
                        + "_" + buckr.getMandant()
                        + "_" + resourceid
                        + "_SPL";
                dumpDatabase(filename + ".zip", user.getUserid(), resourceid, buckr.getMandant(), sql);
                protocol.clear();
                resetDatabase(thread, buckr);
                saveLog(filename + ".log");
            } else {
                resetDatabase(thread, buckr);
            }
        }
    }

    /**
     * Copies the Mandant record and the Buchungskreis parameters from the server-side services
     * into the local database, replacing any row with the same search key. It always returns true
     * when it does not throw.
     */
    private boolean loadMandanten(IB2Thread thread, User user) throws DatabaseException, ServiceValidationException {
        setProgressBar(thread, "Mandanten/Buchungskreise laden", 0, 0);
        // erstmal den Mandanten
        Mandant mandantPojo = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
        // The id is cleared on both pojos before SQLHelper.insert, so the local row is not written
        // with the id the service returned.
        mandantPojo.setId(null);
        // Deleting by the named search key before inserting replaces an existing local Mandant or
        // Buchungskreis row instead of failing on a duplicate.
        SQLHelper.deleteSearchKey(sql, mandantPojo, "SKEY_MANDANT");
        SQLHelper.insert(sql, mandantPojo);
        // jetzt die Parameter des Buchungskreises
        Buchungskreis buckrPojo = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
        buckrPojo.setId(null);
        SQLHelper.deleteSearchKey(sql, buckrPojo, "SKEY_MANDANT_BUCKR");
        SQLHelper.insert(sql, buckrPojo);
        // Only the log wording depends on the mode; the database work is identical for export and
        // load.
        if(mode == SyncMode.FILEEXP) {
            writeProtocol("Mandant " + mandantPojo.getMandant() + " exportiert.");
            writeProtocol("Buchungskreis " + buckrPojo.getBuckr() + " exportiert.");
        } else {
            writeProtocol("Mandant " + mandantPojo.getMandant() + " geladen.");
            writeProtocol("Buchungskreis " + buckrPojo.getBuckr() + " geladen.");
        }
        return true;
    }

    /**
     * Replaces the local users and their Buchungskreis permissions. Users of no Mandant (null) and
     * users of the current Mandant are collected, and each user's offline permissions are reduced
     * to the current Mandant and Buchungskreis before batch insertion.
     */
    private void loadUser(IB2Thread thread) throws DatabaseException, SQLException, ParseException {
        setProgressBar(thread, "Benutzer laden", 0, 0);
        // alten Mist löschen
        sql.executeUpdate("delete from permissions where mandant=? or mandant=? or (mandant=? and buckr=?)", new Object[]{"", " ", buckr.getMandant(), buckr.getBuckr()});
        sql.executeUpdate("delete from benutzer where mandant=? or mandant=? or mandant=?", new Object[]{"", " ", buckr.getMandant()});
        // jetzt die User des entsprechenden Mandanten und Buchungskreises finden
        Mandant mandantPojo = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
        // The first call passes null as Mandant and the second the current Mandant; both lists are
        // merged into users, whose size is what the log reports.
        List users = serviceProvider.getUserService().getAllUserPerMandant(this.user, null, false);
        users.addAll(serviceProvider.getUserService().getAllUserPerMandant(this.user, mandantPojo, false));
        Iterator i = users.iterator();
        while (i.hasNext()) {
            User userPojo = (User) i.next();
            List permissionsPojo = serviceProvider.getUserService().getAllCompactBuckrPermissions(this.user, userPojo, ManBuckrMode.OFFLINE);
            // Keeps a permission only if both its mandant and its buckr equal the current
            // Buchungskreis; for example a permission for the same mandant but another buckr is
            // dropped.
            permissionsPojo.removeIf((Predicate<Permission>) p -> (!p.getMandant().equals(buckr.getMandant()) || !p.getBuckr().equals(buckr.getBuckr())));
            List message = SQLHelper.batchInsert(sql, permissionsPojo);
            // SQLHelper.batchInsert returns null on success; any non-null message list is turned
            // into a DatabaseException with a fixed text, discarding the list.
            if (message != null) {
                throw new DatabaseException("Fehler bei der Synchronisation der Berechtigungen.");
            }
        }
        // Users are inserted after all their permissions; a failure here aborts the download, and
        // the catch in execute resets the local data.
        List message = SQLHelper.batchInsert(sql, users);
        if (message != null) {
            throw new DatabaseException("Fehler bei der Synchronisation der Benutzer.");
        }
        if(mode == SyncMode.FILEEXP) {
            writeProtocol(users.size() + " Benutzer exportiert.");
        } else {
            writeProtocol(users.size() + " Benutzer geladen.");
        }
    }

    /**
     * Downloads the device's gangs with their Inventur, Inventur areas, room list and count list.
     * It returns false when the server answers with code 95 or when no gang was stored with a
     * clean result, and throws when a query ends with another non-zero code.
     */
    private boolean loadInventur(IB2Thread thread, DtaMandantPKey buckrPKey, String resourceid) throws Exception {
        setProgressBar(thread, "Inventurdaten laden", 0, 0);
        // Every loader builds its own B2Connection from the IpLen10 service with the current user
        // id and fixed application identifiers.
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        // Keyed by mandant + haushalt + abinummer concatenated, so each Inventur and its areas are
        // fetched once even when several gangs belong to it.
        Map abis = new TreeMap();
        // jetzt die Jobs des entsprechenden Buchungskreises, Mandanten holen
        B3MessageQryRequest anfr = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryGangByIdReq);
        B3MessageQryResponse antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryGangResp);
        ((DtaResIDPKey) anfr.sKey).manHH.copyFrom(buckrPKey);
        ((DtaResIDPKey) anfr.sKey).resourceid.fromExternalString(resourceid);
        // The first GANGQRY request sends the key without setting the token; follow-up pages reuse
        // the same request with the token from the last answer.
        int rc = conn.anfragen3("GANGQRY", "IQRE", anfr, antw);
        int gangCount = 0, bereichCount = 0, inventurCount = 0, zlstCount = 0, raeumeCount = 0;
        // Paging rule used throughout this class: an answer with count 0 or a non-zero rc ends the
        // loop, a page with fewer rows than zeile.length is the last, and otherwise the answer's
        // token is copied into the request for the next call.
        while (rc == 0 && antw.count.getContent() != 0) {
            for (int i = 0; i < antw.count.getContent(); i++) {
                DtaGang gangPojo = (DtaGang) antw.getZeile(i);
                // Outside file export, a gang whose server status is 2 or higher is logged as
                // finished and skipped, so none of its rows are stored locally.
                if (gangPojo.data.status.getContent() >= 2 && mode != SyncMode.FILEEXP) {
                    writeProtocol("Inventur-Gang " + gangPojo.pKey.abikey.abinummer.toString() + "/" + gangPojo.pKey.gangnr.toString() + " ist fertig.");
                    continue;
                }
                DtaAbiStammPKey abiPKey0 = ((DtaGang) antw.getZeile(i)).pKey.abikey;
                // The concatenated key string only identifies the Inventur inside the abis map; it
                // is not used in any SQL.
                String abiPKeyString = abiPKey0.manHH.mandant.toString() + abiPKey0.manHH.haushalt.toString() + abiPKey0.abinummer.toString();
                // The gang row is deleted before the insert, so a gang already on the device is
                // replaced. An insert that does not report exactly one row aborts the download.
                sql.executeUpdate("delete from gangliste where " + gangPojo.pKey.getWhereString(), new Object[]{gangPojo.pKey});
                if (sql.executeUpdate("insert into gangliste " + gangPojo.getInsertString(), new Object[]{gangPojo}) != 1) {
                    throw new Exception("Fehler beim Synchronisieren von Inventurgang " + gangPojo.pKey.gangnr.toString());
                }
                gangCount++;
                // Inventur
                if (!abis.containsKey(abiPKeyString)) {
                    B3MessageGetRequest getAbiReq = (B3MessageGetRequest) MessageFactory.newGetReq(MessageFactory.getAbiStammReq);
                    B3MessageGetResponse getAbiRsp = (B3MessageGetResponse) MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
                    getAbiReq.pKey.copyFrom(abiPKey0);
                    rc = conn.anfragen3("ABIGET", "IANZ", getAbiReq, getAbiRsp);
                    if (rc == 0) {
                        DtaAbiStamm abiPojo = new DtaAbiStamm();
                        abiPojo.pKey.copyFrom(abiPKey0);
                        abiPojo.data.copyFrom(getAbiRsp.data);
                        abis.put(abiPKeyString, abiPojo);
                        // abistamm and each abibereich row are replaced by delete-then-insert on
                        // their own keys, which keeps the download repeatable for the same
                        // Inventur.
                        sql.executeUpdate("delete from abistamm where " + abiPKey0.getWhereString(), new Object[]{abiPKey0});
                        sql.executeUpdate("insert into abistamm " + abiPojo.getInsertString(), new Object[]{abiPojo});
                        inventurCount++;
                        // Inventurbereiche
                        B3MessageQryRequest abbQry = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryAbiBereichReq);
                        B3MessageQryResponse abbRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryAbiBereichResp);
                        abbQry.sKey.copyFrom(abiPKey0);
                        abbQry.token.setContent("");
                        rc = conn.anfragen3("ABBQRY", "IQRY", abbQry, abbRsp);
                        while (rc == 0 && abbRsp.count.getContent() != 0) {
                            for (int j = 0; j < abbRsp.count.getContent(); j++) {
                                B3AbstractDataGroupItem abbKey = new DtaAbiBereichPKey();
                                abbKey.copyFrom(((DtaAbiBereich) abbRsp.getZeile(j)).pKey);
                                sql.executeUpdate("delete from abibereich where " + abbKey.getWhereString(), new Object[]{abbKey});
                                // The column list comes from the first row of the page and is
                                // reused for every row, which works because all rows of one answer
                                // have the same type.
                                sql.executeUpdate("insert into abibereich " + abbRsp.getZeile(0).getInsertString(), new Object[]{abbRsp.getZeile(j)});
                                bereichCount++;
                            }
                            if (abbRsp.count.getContent() < abbRsp.zeile.length)
                                break;
                            abbQry.token.copyFrom(abbRsp.token);
                            abbRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryAbiBereichResp);
                            rc = conn.anfragen3("ABBQRY", "IQRY", abbQry, abbRsp);
                        }
                    }
                    // A non-zero rc from ABIGET or from the area paging stops processing this page
                    // of gangs.
                    if (rc != 0)
                        break;
                }
                // die Raumliste
                setProgressBar(thread, gangPojo.pKey.abikey.abinummer.toString().trim() + "/" + gangPojo.pKey.gangnr.toString().trim(), 0, 0);
                // All local room list rows of this gang are removed first; the rows are then
                // inserted without duplicate handling, so any SQL error aborts the download.
                sql.executeUpdate("delete from raumliste where " + gangPojo.pKey.getWhereString(), new Object[]{gangPojo.pKey});
                B3MessageQryRequest rlstQry = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryRlstReq);
                B3MessageQryResponse rlstRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryRlstResp);
                rlstQry.sKey.copyFrom(gangPojo.pKey);
                rlstQry.token.setContent("");
                rc = conn.anfragen3("RLSTQRY", "IQRY", rlstQry, rlstRsp);
                while (rc == 0 && rlstRsp.count.getContent() != 0) {
                    for (int j = 0; j < rlstRsp.count.getContent(); j++) {
                        if (isCancelled(thread)) {
                            throw new Exception("Download abgebrochen.");
                        }
                        setProgressBar(thread, "Raumliste", j + 1, rlstRsp.count.getContent());
                        sql.executeUpdate("insert into raumliste " + rlstRsp.getZeile(0).getInsertString(), new Object[]{rlstRsp.getZeile(j)});
                        raeumeCount++;
                    }
                    if (rlstRsp.count.getContent() < rlstRsp.zeile.length)
                        break;
                    rlstQry.token.copyFrom(rlstRsp.token);
                    rlstRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryRlstResp);
                    rc = conn.anfragen3("RLSTQRY", "IQRY", rlstQry, rlstRsp);
                }
                if (rc != 0)
                    break;
                // Die Zählliste
                sql.executeUpdate("delete from zaehlliste where " + gangPojo.pKey.getWhereString(), new Object[]{gangPojo.pKey});
                B3MessageQryRequest zlstQry = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryZlstReq);
                B3MessageQryResponse zlstRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryZlstResp);
                zlstQry.sKey.copyFrom(((DtaGang) antw.getZeile(i)).pKey);
                zlstQry.token.setContent("");
                rc = conn.anfragen3("ZLSTQRY", "IQRY", zlstQry, zlstRsp);
                while (rc == 0 && zlstRsp.count.getContent() != 0) {
                    for (int j = 0; j < zlstRsp.count.getContent(); j++) {
                        if (isCancelled(thread)) {
                            throw new Exception("Download abgebrochen.");
                        }
                        setProgressBar(thread, "Zählliste", j + 1, zlstRsp.count.getContent());
                        sql.executeUpdate("insert into zaehlliste " + zlstRsp.getZeile(0).getInsertString(), new Object[]{zlstRsp.getZeile(j)});
                        zlstCount++;
                    }
                    if (zlstRsp.count.getContent() < zlstRsp.zeile.length)
                        break;
                    zlstQry.token.copyFrom(zlstRsp.token);
                    zlstRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryZlstResp);
                    rc = conn.anfragen3("ZLSTQRY", "IQRY", zlstQry, zlstRsp);
                }
                if (rc != 0)
                    break;
            }
            // A short gang page ends the outer loop; otherwise the next page of gangs is requested
            // into the same response object.
            if (antw.count.getContent() < antw.zeile.length) {
                break;
            }
            anfr.token.copyFrom(antw.token);
            rc = conn.anfragen3("GANGQRY", "IQRE", anfr, antw);
        }
        // Return code 95 is handled apart from other failures: the connection message is logged
        // and the method reports no data, so execute logs the device message and stops without an
        // exception.
        if (rc == 95) {
            writeProtocol(conn.getMessage());
            return false;
        }
        // No stored gang together with a clean result also yields false, e.g. when every gang of
        // the device was finished and therefore skipped.
        if (gangCount == 0 && rc == 0) {
            return false;
        }
        // Counts are logged before the final rc check, so a failed download still reports how much
        // was stored up to the failure.
        if(mode == SyncMode.FILEEXP) {
            writeProtocol(inventurCount + " Inventuren exportiert.");
            writeProtocol(bereichCount + " Inventur-Bereiche exportiert.");
            writeProtocol(gangCount + " Inventur-Gänge exportiert.");
            writeProtocol(zlstCount + " Zähldaten für " + raeumeCount + " Standorte exportiert.");
        } else {
            writeProtocol(inventurCount + " Inventuren geladen.");
            writeProtocol(bereichCount + " Inventur-Bereiche geladen.");
            writeProtocol(gangCount + " Inventur-Gänge geladen.");
            writeProtocol(zlstCount + " Zähldaten für " + raeumeCount + " Standorte geladen.");
        }
        if(rc != 0) {
            throw new Exception(conn.getMessage());
        }
        return true;
    }

    /**
     * Returns every building of the Buchungskreis from the server in a TreeMap keyed by the
     * trimmed building number. Cancellation is checked per page and per row, and a non-zero final
     * rc throws with the connection message.
     */
    private Map getGebaeudeMap(IB2Thread thread, DtaMandantPKey buckr) throws Exception {
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        Map list = new TreeMap();
        B3MessageQryRequest qryReq = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryGebReq);
        B3MessageQryResponse qryRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryGebResp);
        ((DtaMandantPKey) qryReq.sKey).copyFrom(buckr);
        int rc = conn.anfragen3("GEBQRY", "IQRX", qryReq, qryRsp);
        while (rc == 0 && qryRsp.count.getContent() != 0) {
            if (isCancelled(thread)) {
                throw new Exception("Download abgebrochen.");
            }
            for (int j = 0; j < qryRsp.count.getContent(); j++) {
                if (isCancelled(thread)) {
                    throw new Exception("Download abgebrochen.");
                }
                DtaGebaeude pojo = new DtaGebaeude();
                pojo.copyFrom(qryRsp.getZeile(j));
                // Each row's mandant/haushalt part is overwritten with the requested key before it
                // is stored, so the map's rows always carry the current Buchungskreis.
                pojo.pKey.manHH.copyFrom(buckr);
                // Trimmed keys match the trimmed values loadStandorte reads from raumliste; a
                // later row with the same trimmed number replaces the earlier entry.
                list.put(pojo.pKey.gebaeude.toString().trim(), pojo);
            }
            if (qryRsp.count.getContent() < qryRsp.zeile.length)
                break;
            qryReq.token.copyFrom(qryRsp.token);
            qryRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryGebResp);
            rc = conn.anfragen3("GEBQRY", "IQRX", qryReq, qryRsp);
        }
        if (rc != 0) {
            throw new Exception(conn.getMessage());
        }
        return list;
    }

    /**
     * Same paging and cancellation pattern as getGebaeudeMap, but for the floors of one building,
     * keyed by the trimmed floor number.
     */
    private Map getEtageMap(IB2Thread thread, DtaMandantPKey buckr, String gebaeude) throws Exception {
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        Map list = new TreeMap();
        B3MessageQryRequest qryReq = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryEtaReq);
        B3MessageQryResponse qryRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryEtaResp);
        ((DtaGebaeudePKey) qryReq.sKey).manHH.copyFrom(buckr);
        ((DtaGebaeudePKey) qryReq.sKey).gebaeude.fromExternalString(gebaeude);
        int rc = conn.anfragen3("ETAQRY", "IQRX", qryReq, qryRsp);
        while (rc == 0 && qryRsp.count.getContent() != 0) {
            if (isCancelled(thread)) {
                throw new Exception("Download abgebrochen.");
            }
            for (int j = 0; j < qryRsp.count.getContent(); j++) {
                if (isCancelled(thread)) {
                    throw new Exception("Download abgebrochen.");
                }
                DtaEtage pojo = new DtaEtage();
                pojo.copyFrom(qryRsp.getZeile(j));
                pojo.pKey.gebaeudeKey.manHH.copyFrom(buckr);
                list.put(pojo.pKey.etage.toString().trim(), pojo);
            }
            if (qryRsp.count.getContent() < qryRsp.zeile.length)
                break;
            qryReq.token.copyFrom(qryRsp.token);
            qryRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryEtaResp);
            rc = conn.anfragen3("ETAQRY", "IQRX", qryReq, qryRsp);
        }
        if (rc != 0) {
            throw new Exception(conn.getMessage());
        }
        return list;
    }

    /**
     * Same pattern again for the rooms of one floor of one building, keyed by the trimmed room
     * number.
     */
    private Map getRaumMap(IB2Thread thread, DtaMandantPKey buckr, String gebaeude, String etage) throws Exception {
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        Map list = new TreeMap();
        B3MessageQryRequest qryReq = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryRauReq);
        B3MessageQryResponse qryRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryRauResp);
        ((DtaEtagePKey) qryReq.sKey).gebaeudeKey.manHH.copyFrom(buckr);
        ((DtaEtagePKey) qryReq.sKey).gebaeudeKey.gebaeude.fromExternalString(gebaeude);
        ((DtaEtagePKey) qryReq.sKey).etage.fromExternalString(etage);
        int rc = conn.anfragen3("RAUQRY", "IQRX", qryReq, qryRsp);
        while (rc == 0 && qryRsp.count.getContent() != 0) {
            if (isCancelled(thread)) {
                throw new Exception("Download abgebrochen.");
            }
            for (int j = 0; j < qryRsp.count.getContent(); j++) {
                if (isCancelled(thread)) {
                    throw new Exception("Download abgebrochen.");
                }
                DtaRaum pojo = new DtaRaum();
                pojo.copyFrom(qryRsp.getZeile(j));
                pojo.pKey.etageKey.gebaeudeKey.manHH.copyFrom(buckr);
                list.put(pojo.pKey.raum.toString().trim(), pojo);
            }
            if (qryRsp.count.getContent() < qryRsp.zeile.length)
                break;
            qryReq.token.copyFrom(qryRsp.token);
            qryRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryRauResp);
            rc = conn.anfragen3("RAUQRY", "IQRX", qryReq, qryRsp);
        }
        if (rc != 0) {
            throw new Exception(conn.getMessage());
        }
        return list;
    }

    /**
     * Rebuilds the local buildings, floors and rooms from the locations referenced in raumliste. A
     * location that the server does not know aborts with an error naming it by the Buchungskreis's
     * own labels.
     */
    private boolean loadStandorte(IB2Thread thread, DtaMandantPKey buckr) throws Exception {
        // The Buchungskreis parameters supply the display labels for buildings, floors and rooms
        // that are used in error messages and log lines.
        DtaMandant pojo = (DtaMandant) PojoConverter.convertToDataGroup(serviceProvider.getMandantenService().getBuchungskreisParams(user, this.buckr), DtaMandant.class);
        setProgressBar(thread, "Standorte laden", 0, 0);
        // All three location tables are emptied for the Buchungskreis before rebuilding, so
        // locations no longer referenced disappear.
        sql.executeUpdate("delete from gebaeude where mandant=? and haushalt=?", new Object[]{buckr});
        sql.executeUpdate("delete from etagen where mandant=? and haushalt=?", new Object[]{buckr});
        sql.executeUpdate("delete from raeume where mandant=? and haushalt=?", new Object[]{buckr});
        int count = 0;
        // The row count only scales the progress bar; it counts gebaeude values across all
        // raumliste rows, not the distinct triples iterated below.
        ResultSet rs = sql.executeQuery("select count(gebaeude) from raumliste where mandant=? and haushalt=?", new Object[]{buckr});
        try {
            if (rs.next())
                count = rs.getInt(1);
        } finally {
            sql.close(rs);
        }
        int gebCount = 0;
        int etgCount = 0;
        int raeCount = 0;
        Map gebaeude = null;
        Map etagen = null;
        Map raeume = null;
        String lastGebaeude = null;
        String lastEtage = null;
        int bereich = 0;
        // Sorting by building, floor and room lets the loop detect a new building or floor by
        // comparing with the previous value. Example: rows (A,1,101), (A,1,102), (A,2,201), (B, ,
        // ) load floors of A once, rooms of A-1 and A-2 once each, then floors of B and insert
        // building B only.
        rs = sql.executeQuery("select distinct gebaeude, etage, raum from raumliste where mandant=? and haushalt=? order by gebaeude, etage, raum", new Object[]{buckr});
        try {
            // The building map is fetched once; floor and room maps are fetched lazily when the
            // building or floor changes.
            gebaeude = getGebaeudeMap(thread, buckr);
            while (rs.next()) {
                if (isCancelled(thread)) {
                    throw new Exception("Download abgebrochen.");
                }
                bereich++;
                setProgressBar(thread, "Standorte", bereich, count);
                String gebaeudeNr = rs.getString(1).trim();
                // A row with an empty building number is skipped entirely; an empty floor or room
                // likewise stops at that level.
                if (gebaeudeNr.length() > 0) {
                    if (!gebaeudeNr.equals(lastGebaeude)) {
                        etagen = getEtageMap(thread, buckr, gebaeudeNr);
                        DtaGebaeude dg = (DtaGebaeude) gebaeude.get(gebaeudeNr);
                        if (dg == null) {
                            throw new Exception(pojo.data.bezeichnungGebaeude.getContent().trim() + " " + gebaeudeNr + " nicht vorhanden.");
                        }
                        try {
                            sql.executeUpdate("insert into gebaeude " + dg.getInsertString(), new Object[]{dg});
                            gebCount++;
                        } catch (SQLException x) {
                            // A duplicate key only means the location already exists locally and
                            // is ignored silently; any other SQL error is logged and processing
                            // continues.
                            if (!sql.isDuplicateKey(x)) {
                                writeProtocol(x.getMessage());
                            }
                        }
                        lastGebaeude = gebaeudeNr;
                        // lastEtage is reset on each new building so that the same floor number in
                        // the next building reloads that building's rooms.
                        lastEtage = null;
                    }
                    String etageNr = rs.getString(2).trim();
                    if (etageNr.length() > 0) {
                        // The room map belongs to the current building and floor; it is replaced
                        // whenever either changes.
                        if (!etageNr.equals(lastEtage)) {
                            raeume = getRaumMap(thread, buckr, gebaeudeNr, etageNr);
                            DtaEtage de = (DtaEtage) etagen.get(etageNr);
                            if (de == null) {
                                throw new Exception(pojo.data.bezeichnungEtage.getContent().trim() + " " + gebaeudeNr + "-" + etageNr + " nicht vorhanden.");
                            }
                            try {
                                sql.executeUpdate("insert into etagen " + de.getInsertString(), new Object[]{de});
                                etgCount++;
                            } catch (SQLException x) {
                                if (!sql.isDuplicateKey(x)) {
                                    writeProtocol(x.getMessage());
                                }
                            }
                            lastEtage = etageNr;
                        }
                        String raumNr = rs.getString(3).trim();
                        if (raumNr.length() > 0) {
                            DtaRaum dr = (DtaRaum) raeume.get(raumNr);
                            if (dr == null) {
                                throw new Exception("Standort " + gebaeudeNr + "-" + etageNr + "-" + raumNr + " nicht vorhanden.");
                            }
                            try {
                                sql.executeUpdate("insert into raeume " + dr.getInsertString(), new Object[]{dr});
                                raeCount++;
                            } catch (SQLException x) {
                                if (!sql.isDuplicateKey(x)) {
                                    writeProtocol(x.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            sql.close(rs);
        }
        // The plural labels come from the Buchungskreis parameters, so the log wording follows
        // that Buchungskreis's naming.
        if(mode == SyncMode.FILEEXP) {
            writeProtocol(gebCount + " " + pojo.data.bezeichnungGebaeude2.getContent().trim() + " exportiert.");
            writeProtocol(etgCount + " " + pojo.data.bezeichnungEtagen.getContent().trim() + " exportiert.");
            writeProtocol(raeCount + " " + pojo.data.bezeichnungRaeume.getContent().trim() + " exportiert.");
        } else {
            writeProtocol(gebCount + " " + pojo.data.bezeichnungGebaeude2.getContent().trim() + " geladen.");
            writeProtocol(etgCount + " " + pojo.data.bezeichnungEtagen.getContent().trim() + " geladen.");
            writeProtocol(raeCount + " " + pojo.data.bezeichnungRaeume.getContent().trim() + " geladen.");
        }
        return true;
    }

    /**
     * Replaces the local rubrik rows by a paged server query. Duplicates are ignored and other SQL
     * errors only logged; a non-zero final rc throws after the count is logged.
     */
    private boolean loadRubriken(IB2Thread thread, DtaMandantPKey buckr) throws Exception {
        setProgressBar(thread, "Rubriken laden", 0, 0);
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        sql.executeUpdate("delete from rubrik where mandant=? and haushalt=?", new Object[]{buckr});
        B3MessageQryRequest anfr = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryRbkReq);
        B3MessageQryResponse antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryRbkResp);
        anfr.sKey.copyFrom(buckr);
        int rc = conn.anfragen3("RBKQRY", "IQRX", anfr, antw);
        int rubriken = 0;
        while (rc == 0 && antw.count.getContent() != 0) {
            for (int i = 0; i < antw.count.getContent(); i++) {
                if (isCancelled(thread)) {
                    throw new Exception("Download abgebrochen.");
                }
                setProgressBar(thread, "Rubriken", i + 1, antw.count.getContent());
                ((DtaRubrik) antw.getZeile(i)).pKey.manHH.copyFrom(buckr);
                try {
                    // The mandant/haushalt of each row is set to the requested key just before the
                    // insert, so server rows are stored under the current Buchungskreis.
                    sql.executeUpdate("insert into rubrik " + antw.getZeile(0).getInsertString(), new Object[]{antw.getZeile(i)});
                    rubriken++;
                } catch (SQLException x) {
                    if (!sql.isDuplicateKey(x)) {
                        writeProtocol(x.getMessage());
                    }
                }
            }
            if (antw.count.getContent() < antw.zeile.length)
                break;
            anfr.token.copyFrom(antw.token);
            antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryRbkResp);
            rc = conn.anfragen3("RBKQRY", "IQRX", anfr, antw);
        }
        if(mode == SyncMode.FILEEXP) {
            writeProtocol(rubriken + " Rubriken exportiert.");
        } else {
            writeProtocol(rubriken + " Rubriken geladen.");
        }
        if (rc != 0) {
            throw new Exception(conn.getMessage());
        }

        return true;
    }

    /**
     * Replaces main types, subtypes and free-field definitions. Free fields are loaded at three
     * levels: once with empty main and sub type, once per main type with empty subtype, and once
     * per subtype.
     */
    private boolean loadTypen(IB2Thread thread, DtaMandantPKey buckr) throws Exception {
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        setProgressBar(thread, "Typen/Freifelder laden", 0, 0);
        sql.executeUpdate("delete from haupttypen where mandant=? and haushalt=?", new Object[]{buckr});
        sql.executeUpdate("delete from untertypen where mandant=? and haushalt=?", new Object[]{buckr});
        sql.executeUpdate("delete from freeitemsdef where mandant=? and haushalt=?", new Object[]{buckr});
        int freifelder = 0;
        // Free-field definitions that apply to the whole Buchungskreis use empty haupttyp and
        // untertyp.
        freifelder += loadFreeItemsDef(thread, "", "", buckr);
        B3MessageQryRequest anfr = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryHTypeReq);
        B3MessageQryResponse antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryHTypeResp);
        anfr.sKey.copyFrom(buckr);
        int rc = conn.anfragen3("HTYQRY", "IQRX", anfr, antw);
        int haupttypen = 0;
        int untertypen = 0;
        while (rc == 0 && antw.count.getContent() != 0) {
            for (int i = 0; i < antw.count.getContent(); i++) {
                if (isCancelled(thread)) {
                    throw new Exception("Download abgebrochen.");
                }
                setProgressBar(thread, "Typen", i + 1, antw.count.getContent());
                ((DtaHType) antw.getZeile(i)).pKey.manHH.copyFrom(buckr);
                try {
                    sql.executeUpdate("insert into haupttypen " + antw.getZeile(0).getInsertString(), new Object[]{antw.getZeile(i)});
                    haupttypen++;
                } catch (SQLException x) {
                    if (!sql.isDuplicateKey(x)) {
                        writeProtocol(x.getMessage());
                    }
                }
                String haupttyp = ((DtaHType) antw.getZeile(i)).pKey.haupttyp.getContent();
                // Free fields for the main type alone are loaded before the subtype query, using
                // the haupttyp content exactly as returned.
                freifelder += loadFreeItemsDef(thread, haupttyp, "", buckr);
                B3MessageQryRequest anfr2 = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryUTypeReq);
                B3MessageQryResponse antw2 = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryUTypeResp);
                anfr2.sKey.copyFrom(((DtaHType) antw.getZeile(i)).pKey);
                anfr2.token.setContent("");
                // The subtype query is keyed by the main type row's key and starts with an empty
                // token; it is paged like the outer query.
                rc = conn.anfragen3("UTYQRY", "IQRX", anfr2, antw2);
                while (rc == 0 && antw2.count.getContent() != 0) {
                    for (int j = 0; j < antw2.count.getContent(); j++) {
                        if (isCancelled(thread)) {
                            throw new Exception("Download abgebrochen.");
                        }
                        setProgressBar(thread, "Untertypen", j + 1, antw2.count.getContent());
                        ((DtaUType) antw2.getZeile(j)).pKey.hauptTypeKey.manHH.copyFrom(buckr);
                        try {
                            sql.executeUpdate("insert into untertypen " + antw2.getZeile(0).getInsertString(), new Object[]{antw2.getZeile(j)});
                            untertypen++;
                        } catch (SQLException x) {
                            if (!sql.isDuplicateKey(x)) {
                                writeProtocol(x.getMessage());
                            }
                        }
                        // Each subtype adds its own free-field definitions; the counts of all
                        // three levels add up in freifelder.
                        freifelder += loadFreeItemsDef(thread, haupttyp, ((DtaUType) antw2.getZeile(j)).pKey.untertyp.getContent(), buckr);
                    }
                    if (antw2.count.getContent() < antw2.zeile.length)
                        break;
                    anfr2.token.copyFrom(antw2.token);
                    antw2 = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryUTypeResp);
                    rc = conn.anfragen3("UTYQRY", "IQRX", anfr2, antw2);
                }
                // A failed subtype query throws at once, before the main-type totals are logged.
                if (rc != 0) {
                    throw new Exception(conn.getMessage());
                }
            }
            if (antw.count.getContent() < antw.zeile.length)
                break;
            anfr.token.copyFrom(antw.token);
            antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryHTypeResp);
            rc = conn.anfragen3("HTYQRY", "IQRX", anfr, antw);
        }
        if(mode == SyncMode.FILEEXP) {
            writeProtocol(haupttypen + " Typen exportiert.");
            writeProtocol(untertypen + " U-Typen exportiert.");
            writeProtocol(freifelder + " Freifeld-Definitionen exportiert.");
        } else {
            writeProtocol(haupttypen + " Typen geladen.");
            writeProtocol(untertypen + " U-Typen geladen.");
            writeProtocol(freifelder + " Freifeld-Definitionen geladen.");
        }
        if (rc != 0) {
            throw new Exception(conn.getMessage());
        }
        return true;
    }

    /**
     * Loads the free-field definitions for one main/sub type pair and returns how many rows were
     * inserted or updated. Both type strings may be empty to select a more general level.
     */
    private int loadFreeItemsDef(IB2Thread thread, String haupttyp, String untertyp, DtaMandantPKey buckr) throws Exception {
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        B3MessageQryRequest frei = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryFreeItemReq);
        B3MessageQryResponse freiAw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryFreeItemResp);
        ((DtaUTypePKey) frei.sKey).hauptTypeKey.manHH.copyFrom(buckr);
        ((DtaUTypePKey) frei.sKey).hauptTypeKey.haupttyp.setContent(haupttyp);
        ((DtaUTypePKey) frei.sKey).untertyp.setContent(untertyp);
        int rc = conn.anfragen3("FIDQRY", "IQRS", frei, freiAw);
        int count = 0;
        while (rc == 0 && freiAw.count.getContent() != 0) {
            for (int j = 0; j < freiAw.count.getContent(); j++) {
                if (isCancelled(thread))
                    throw new Exception("Download abgebrochen.");
                setProgressBar(thread, "Freifelder", j + 1, freiAw.count.getContent());
                ((DtaFreeItem) freiAw.getZeile(j)).pKey.typeKey.hauptTypeKey.manHH.copyFrom(buckr);
                try {
                    sql.executeUpdate("insert into freeitemsdef " + freiAw.getZeile(0).getInsertString(), new Object[]{freiAw.getZeile(j)});
                    count++;
                } catch (SQLException x) {
                    if (!sql.isDuplicateKey(x)) {
                        writeProtocol(x.getMessage());
                    } else {
                        // On a duplicate key the existing definition is overwritten with the
                        // server data, so a definition returned again at another level replaces
                        // the stored row and still counts.
                        sql.executeUpdate("update freeitemsdef set " + ((DtaFreeItem) freiAw.getZeile(0)).data.getUpdateString() + " where " + ((DtaFreeItem) freiAw.getZeile(0)).pKey.getWhereString(), new Object[]{
                                ((DtaFreeItem) freiAw.getZeile(j)).data,
                                ((DtaFreeItem) freiAw.getZeile(j)).pKey
                        });
                        count++;
                    }
                }
            }
            if (freiAw.count.getContent() < freiAw.zeile.length)
                break;
            frei.token.copyFrom(freiAw.token);
            freiAw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryFreeItemResp);
            rc = conn.anfragen3("FIDQRY", "IQRS", frei, freiAw);
        }
        if (rc != 0) {
            throw new Exception(conn.getMessage());
        }
        return count;
    }

    /**
     * Replaces organisational units and their areas; each unit triggers a nested paged area query
     * keyed by the unit's key. Labels for progress and log come from the Buchungskreis parameters.
     */
    private boolean loadOrgEinheiten(IB2Thread thread, DtaMandantPKey buchungskreisPKey) throws Exception {
        DtaMandant mandantPojo = (DtaMandant) PojoConverter.convertToDataGroup(serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr), DtaMandant.class);
        setProgressBar(thread, mandantPojo.data.bezeichnungOrgeinheiten.toString().trim() + " laden", 0, 0);
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        // Both tables are cleared up front for the Buchungskreis, since areas are reloaded only
        // through the units returned now.
        sql.executeUpdate("delete from orgeinheit where mandant=? and haushalt=? ", new Object[]{buchungskreisPKey});
        sql.executeUpdate("delete from bereich where mandant=? and haushalt=? ", new Object[]{buchungskreisPKey});
        B3MessageQryRequest orgQry = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryOrgReq);
        B3MessageQryResponse orgRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryOrgResp);
        orgQry.sKey.copyFrom(buchungskreisPKey);
        int rc = conn.anfragen3("ORGQRY", "IQRS", orgQry, orgRsp);
        int orgCount = 0, bereichCount = 0;
        while (rc == 0 && orgRsp.count.getContent() != 0) {
            for (int j = 0; j < orgRsp.count.getContent(); j++) {
                if (isCancelled(thread))
                    throw new Exception("Download abgebrochen.");
                String msg = mandantPojo.data.bezeichnungOrgeinheiten.toString().trim();
                setProgressBar(thread, msg, j + 1, orgRsp.count.getContent());
                ((DtaOrgEinheit) orgRsp.getZeile(j)).pKey.manHH.copyFrom(buchungskreisPKey);
                try {
                    sql.executeUpdate("insert into orgeinheit " + orgRsp.getZeile(0).getInsertString(), new Object[]{orgRsp.getZeile(j)});
                    orgCount++;
                } catch (SQLException x) {
                    if (!sql.isDuplicateKey(x)) {
                        writeProtocol(x.getMessage());
                    }
                }
                B3MessageQryRequest bereichQry = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryBereichReq);
                B3MessageQryResponse bereichRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryBereichResp);
                // The area query uses the unit's key as returned, while the stored area rows get
                // the requested mandant/haushalt set before insert.
                bereichQry.sKey.copyFrom(((DtaOrgEinheit) orgRsp.getZeile(j)).pKey);
                bereichQry.token.setContent("");
                rc = conn.anfragen3("BERQRY", "IQRS", bereichQry, bereichRsp);
                while (rc == 0 && bereichRsp.count.getContent() != 0) {
                    for (int k = 0; k < bereichRsp.count.getContent(); k++) {
                        if (isCancelled(thread)) {
                            throw new Exception("Download abgebrochen.");
                        }
                        msg = mandantPojo.data.bezeichnungBereiche.toString().trim();
                        setProgressBar(thread, msg, k + 1, bereichRsp.count.getContent());
                        ((DtaBereich) bereichRsp.getZeile(k)).pKey.orgEinheitKey.manHH.copyFrom(buchungskreisPKey);
                        try {
                            sql.executeUpdate("insert into bereich " + bereichRsp.getZeile(0).getInsertString(), new Object[]{bereichRsp.getZeile(k)});
                            bereichCount++;
                        } catch (SQLException x) {
                            if (!sql.isDuplicateKey(x)) {
                                writeProtocol(x.getMessage());
                            }
                        }
                    }
                    if (bereichRsp.count.getContent() < bereichRsp.zeile.length) {
                        break;
                    }
                    bereichQry.token.copyFrom(bereichRsp.token);
                    bereichRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryBereichResp);
                    rc = conn.anfragen3("BERQRY", "IQRS", bereichQry, bereichRsp);
                }
                // A failed area query throws immediately; outer failures throw only after the
                // totals are logged.
                if (rc != 0) {
                    throw new Exception(conn.getMessage());
                }
            }
            if (orgRsp.count.getContent() < orgRsp.zeile.length)
                break;
            orgQry.token.copyFrom(orgRsp.token);
            orgRsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryOrgResp);
            rc = conn.anfragen3("ORGQRY", "IQRS", orgQry, orgRsp);
        }
        if(mode == SyncMode.FILEEXP) {
            writeProtocol(orgCount + " " + mandantPojo.data.bezeichnungOrgeinheiten.toString().trim() + " exportiert.");
            writeProtocol(bereichCount + " " + mandantPojo.data.bezeichnungBereiche.toString().trim() + " exportiert.");
        } else {
            writeProtocol(orgCount + " " + mandantPojo.data.bezeichnungOrgeinheiten.toString().trim() + " geladen.");
            writeProtocol(bereichCount + " " + mandantPojo.data.bezeichnungBereiche.toString().trim() + " geladen.");
        }
        if (rc != 0) {
            throw new Exception(conn.getMessage());
        }
        return true;
    }

    /**
     * Replaces template inventory records, i.e. inventar rows whose nummer lies in the range from
     * Methods.getTemplateRange, for the Buchungskreis.
     */
    private boolean loadMuster(IB2Thread thread, DtaMandantPKey buckr) throws Exception {
        setProgressBar(thread, "Muster laden", 0, 0);
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        String[] range = Methods.getTemplateRange();
        // The range bounds are concatenated into the SQL text instead of bound as parameters; only
        // the mandant/haushalt come from the key argument.
        sql.executeUpdate("delete from inventar where mandant=? and haushalt=? " + "and (nummer>='" + range[0] + "' and nummer<='" + range[1] + "')", new Object[]{buckr});
        B3MessageQryRequest anfr = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryInvReq);
        B3MessageQryResponse antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryInvResp);
        ((DtaInvSKey01) anfr.sKey).manHH.copyFrom(buckr);
        // The server query carries an extra where clause on alias i restricted to the same number
        // range as the local delete.
        StringBuffer where = new StringBuffer();
        where.append("and (i.nummer>='" + range[0] + "' and i.nummer<='" + range[1] + "') ");
        ((DtaInvSKey01) anfr.sKey).whereKlausel.setContent(where.toString());
        int rc = conn.anfragen3("INVQRY", "IQRY", anfr, antw);
        int muster = 0;
        while (rc == 0 && antw.count.getContent() != 0) {
            for (int i = 0; i < antw.count.getContent(); i++) {
                if (isCancelled(thread)) {
                    throw new Exception("Download abgebrochen.");
                }
                setProgressBar(thread, "Muster", i + 1, antw.count.getContent());
                // As in loadInventar, the fremdschluessel field's DB field name is cleared on each
                // row before its insert string is built; no inventarfremd row is written for
                // templates. Inserts here have no duplicate handling, so an SQL error aborts the
                // download.
                DtaInv muster2 = (DtaInv) antw.getZeile(i);
                ((DtaInvData) muster2.data).fremdschluessel.setDbFieldName(null);
                sql.executeUpdate("insert into inventar " + muster2.getInsertString(), new Object[]{muster2});
                muster++;
            }
            if (antw.count.getContent() < antw.zeile.length) {
                break;
            }
            anfr.token.copyFrom(antw.token);
            antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryInvResp);
            rc = conn.anfragen3("INVQRY", "IQRY", anfr, antw);
        }
        if(mode == SyncMode.FILEEXP) {
            writeProtocol(muster + " Muster exportiert.");
        } else {
            writeProtocol(muster + " Muster geladen.");
        }
        if (rc != 0) {
            throw new Exception(conn.getMessage());
        }
        return true;
    }

    /**
     * For every local gang of the Buchungskreis, replaces the temporary inventory rows with those
     * returned by the server for that gang.
     */
    private boolean loadInventarTmp(IB2Thread thread, DtaMandantPKey buchungskreisPKey) throws Exception {
        setProgressBar(thread, "temporäre Inventare laden", 0, 0);
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        DtaGangPKey gangPKey = new DtaGangPKey();
        ResultSet gangRs = sql.executeQuery("select " + gangPKey.getSelectString() + " from gangliste where " + buchungskreisPKey.getWhereString(), new Object[]{buchungskreisPKey});
        int count = 0;
        int rc = 0;
        try {
            while (gangRs.next()) {
                // One key object is refilled from each gangliste row and reused as both the SQL
                // parameter and the query key.
                gangPKey.setContent(gangRs);
                sql.executeUpdate("delete from inventartmp where " + gangPKey.getWhereString(), new Object[]{gangPKey});
                B3MessageQryRequest anfr = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryInvTmpReq);
                B3MessageQryResponse antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryInvTmpResp);
                anfr.sKey.copyFrom(gangPKey);
                rc = conn.anfragen3("INVTMPQRY", "IQRY", anfr, antw);
                while (rc == 0 && antw.count.getContent() != 0) {
                    for (int i = 0; i < antw.count.getContent(); i++) {
                        if (isCancelled(thread)) {
                            throw new Exception("Download abgebrochen.");
                        }
                        setProgressBar(thread, "temporäre Inventare", i + 1, antw.count.getContent());
                        sql.executeUpdate("insert into inventartmp " + antw.getZeile(0).getInsertString(), new Object[]{antw.getZeile(i)});
                        count++;
                    }
                    if (antw.count.getContent() < antw.zeile.length) {
                        break;
                    }
                    anfr.token.copyFrom(antw.token);
                    antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryInvTmpResp);
                    rc = conn.anfragen3("INVTMPQRY", "IQRY", anfr, antw);
                }
            }
            if(mode == SyncMode.FILEEXP) {
                writeProtocol(count + " temporäre Inventare exportiert.");
            } else {
                writeProtocol(count + " temporäre Inventare geladen.");
            }
            // rc is checked once after all gangs are processed, after the count is logged.
            if (rc != 0) {
                throw new Exception(conn.getMessage());
            }
        } finally {
            sql.close(gangRs);
        }
        return true;
    }

    /**
     * Downloads the temporary photos in two phases: first the photo keys of every local gang are
     * collected, then each photo is fetched in parts and stored in inventarfototmp.
     */
    private boolean loadInventarFotoTmp(IB2Thread thread, DtaMandantPKey buckr) throws Exception {
        setProgressBar(thread, "temporäre Inventar-Fotos laden", 0, 0);
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        DtaGangPKey gangPKey = new DtaGangPKey();
        ResultSet gangRs = sql.executeQuery("select " + gangPKey.getSelectString() + " from gangliste where " + buckr.getWhereString(), new Object[]{buckr});
        List fotos = new ArrayList();
        int count = 0;
        int rc = 0;
        try {
            while (gangRs.next()) {
                gangPKey.setContent(gangRs);
                sql.executeUpdate("delete from inventarfototmp where " + gangPKey.getWhereString(), new Object[]{gangPKey});
                B3MessageQryRequest anfr = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryFotoTmpReq);
                B3MessageQryResponse antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryFotoTmpResp);
                anfr.sKey.copyFrom(gangPKey);
                rc = conn.anfragen3("FOTOTMPQRY", "IQRY", anfr, antw);
                while (rc == 0 && antw.count.getContent() != 0) {
                    for (int i = 0; i < antw.count.getContent(); i++) {
                        if (isCancelled(thread)) {
                            throw new Exception("Download abgebrochen.");
                        }
                        setProgressBar(thread, "temporäre Inventar-Fotos", i + 1, antw.count.getContent());
                        // Each row is cloned before it is stored, since the response objects are
                        // discarded after their page.
                        fotos.add(((DtaZaehlListePKey) antw.getZeile(i).clone()));
                        count++;
                    }
                    if (antw.count.getContent() < antw.zeile.length) {
                        break;
                    }
                    anfr.token.copyFrom(antw.token);
                    antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryFotoTmpResp);
                    rc = conn.anfragen3("FOTOTMPQRY", "IQRY", anfr, antw);
                }
            }
            {
                // The count logged later is the number of keys listed in the first phase, not the
                // number of photos stored.
                for (int i = 0; i < fotos.size(); i++) {
                    if (isCancelled(thread)) {
                        throw new Exception("Download abgebrochen.");
                    }
                    setProgressBar(thread, "temporäre Inventar-Fotos", i + 1, fotos.size());
                    DtaZaehlListePKey foto = (DtaZaehlListePKey) fotos.get(i);
                    B3MessageGetRequest getReq = (B3MessageGetRequest) MessageFactory.newGetReq(MessageFactory.getFotoTmpReq);
                    B3MessageGetResponse getResp = (B3MessageGetResponse) MessageFactory.newGetResp(MessageFactory.getFotoTmpResp);
                    ((DtaInvFotoTmpGetReq) getReq.pKey).pKey.copyFrom(foto);
                    rc = conn.anfragen3("FOTOTMPGET", "IGET", getReq, getResp);
                    // Return code 1 skips this photo and is reset to 0 so it is not treated as a
                    // failure at the end.
                    if (rc == 1) {
                        rc = 0;
                        continue;
                    }
                    if (rc == 0) {
                        // The file name from the first answer is sent with every follow-up request
                        // so the server continues the same file.
                        B2DataElementStringItem fileName = new B2DataElementStringItem(255);
                        fileName.copyFrom(((DtaInvFotoGetResp) getResp.data).fileName);
                        byte[] odata = ((DtaInvFotoGetResp) getResp.data).data.daten.getByteContent();
                        int size = odata.length;
                        int pos = 0;
                        // Each pass appends the last part and asks for the next one at pos = bytes
                        // received. Example with parts of 100, 100 and 40 bytes: requests go out
                        // at pos 100, 200 and 240, the empty answer to 240 ends the loop and data
                        // holds 240 bytes.
                        byte[] data = new byte[0];
                        // Foto stückweise holen, bis der Server keine Daten mehr liefert
                        while (size > 0) {
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            try {
                                os.write(data);
                                os.write(odata);
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw new RuntimeException(e);
                            }
                            data = os.toByteArray();
                            pos = data.length;
                            getReq = (B3MessageGetRequest) MessageFactory.newGetReq(MessageFactory.getFotoTmpReq);
                            getResp = (B3MessageGetResponse) MessageFactory.newGetResp(MessageFactory.getFotoTmpResp);
                            ((DtaInvFotoTmpGetReq) getReq.pKey).pKey.copyFrom(foto);
                            ((DtaInvFotoTmpGetReq) getReq.pKey).fileName.copyFrom(fileName);
                            ((DtaInvFotoTmpGetReq) getReq.pKey).pos.setContent("" + pos);
                            rc = conn.anfragen3("FOTOTMPGET", "IGET", getReq, getResp);
                            // A failed part request leaves rc non-zero, skips the insert and
                            // reaches the break after this block.
                            if (rc != 0) {
                                break;
                            }
                            odata = ((DtaInvFotoGetResp) getResp.data).data.daten.getByteContent();
                            size = odata.length;
                        }
                        if (rc == 0) {
                            DtaInvFotoTmp fotoPojo = new DtaInvFotoTmp();
                            fotoPojo.pKey.copyFrom(foto);
                            fotoPojo.data.daten.setByteContent(data);
                            // The insert receives the key and the assembled bytes as separate
                            // parameters.
                            sql.executeUpdate("insert into inventarfototmp " + fotoPojo.getInsertString(), new Object[]{fotoPojo.pKey, fotoPojo.data.daten.getByteContent()});
                            // After a successful insert a local file with the name returned by the
                            // server is deleted.
                            new File(fileName.toString()).delete();
                            continue;
                        }
                    }
                    // Any return code other than 0 or 1 ends the photo loop, and the check below
                    // turns it into an exception.
                    break;
                }
                if(mode == SyncMode.FILEEXP) {
                    writeProtocol(count + " temporäre Inventar-Fotos exportiert.");
                } else {
                    writeProtocol(count + " temporäre Inventar-Fotos geladen.");
                }
                if (rc != 0) {
                    throw new Exception(conn.getMessage());
                }
            }
        } finally {
            sql.close(gangRs);
        }
        return true;
    }

    /**
     * For every local Inventur of the Buchungskreis, replaces its inventory records and their
     * foreign keys with the server's rows.
     */
    private boolean loadInventar(IB2Thread thread, DtaMandantPKey buchungskreisPKey) throws Exception {
        setProgressBar(thread, "Inventar laden", 0, 0);
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        DtaAbiStammPKey abiPKey = new DtaAbiStammPKey();
        ResultSet abiRs = sql.executeQuery("select " + abiPKey.getSelectString() + " from abistamm where " + buchungskreisPKey.getWhereString(), new Object[]{buchungskreisPKey});
        int count = 0;
        int rc = 0;
        try {
            while (abiRs.next()) {
                abiPKey.setContent(abiRs);
                // inventarfremd has to be cleared while the old inventar rows still exist, because
                // its rows are found only through a join on mandant and nummer with inventar.
                sql.executeUpdate("delete from inventarfremd where exists (select 1 from inventar where inventarfremd.mandant=inventar.mandant and inventarfremd.nummer=inventar.nummer and " + abiPKey.getWhereString("inventar") + ")", new Object[]{abiPKey});
                sql.executeUpdate("delete from inventar where " + abiPKey.getWhereString(), new Object[]{abiPKey});
                B3MessageQryRequest anfr = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryInvAbiReq);
                B3MessageQryResponse antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryInvResp);
                anfr.sKey.copyFrom(abiPKey);
                // The IQRA query is keyed by the Inventur; a failing query ends the paging for
                // this Inventur and is reported after the loop.
                rc = conn.anfragen3("INVQRY", "IQRA", anfr, antw);
                while (rc == 0 && antw.count.getContent() != 0) {
                    for (int i = 0; i < antw.count.getContent(); i++) {
                        if (isCancelled(thread)) {
                            throw new Exception("Download abgebrochen.");
                        }
                        setProgressBar(thread, "Inventar", i + 1, antw.count.getContent());
                        // The foreign key is moved out of the inventar insert by clearing its DB
                        // field name; when it has content it is stored as a separate inventarfremd
                        // row with mandant and nummer.
                        DtaInv inv = (DtaInv) antw.getZeile(i);
                        ((DtaInvData) inv.data).fremdschluessel.setDbFieldName(null);
                        sql.executeUpdate("insert into inventar " + antw.getZeile(0).getInsertString(), new Object[]{inv});
                        if (!((DtaInvData) inv.data).fremdschluessel.isContentEmpty()) {
                            DtaInvFremd fremdPojo = new DtaInvFremd();
                            fremdPojo.mandant.copyFrom(inv.pKey.manHH.mandant);
                            fremdPojo.nummer.copyFrom(inv.pKey.nummer);
                            fremdPojo.fremdschluessel.copyFrom(((DtaInvData) inv.data).fremdschluessel);
                            sql.executeUpdate("insert into inventarfremd " + fremdPojo.getInsertString(), new Object[]{fremdPojo});
                        }
                        count++;
                    }
                    if (antw.count.getContent() < antw.zeile.length) {
                        break;
                    }
                    anfr.token.copyFrom(antw.token);
                    antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryInvResp);
                    rc = conn.anfragen3("INVQRY", "IQRA", anfr, antw);
                }
            }
            if(mode == SyncMode.FILEEXP) {
                writeProtocol(count + " Inventare exportiert.");
            } else {
                writeProtocol(count + " Inventare geladen.");
            }
            if (rc != 0) {
                throw new Exception(conn.getMessage());
            }
        } finally {
            sql.close(abiRs);
        }
        return true;
    }

    /**
     * For every local Inventur, lists the server's photo keys, then fetches each photo in parts
     * and stores it in inventarfoto.
     */
    private boolean loadInventarFoto(IB2Thread thread, DtaMandantPKey buchungskreisPKey) throws Exception {
        setProgressBar(thread, "Inventar-Fotos laden", 0, 0);
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        DtaAbiStammPKey abiPKey = new DtaAbiStammPKey();
        ResultSet abiRs = sql.executeQuery("select " + abiPKey.getSelectString() + " from abistamm where " + buchungskreisPKey.getWhereString(), new Object[]{buchungskreisPKey});
        List fotos = new ArrayList();
        int count = 0;
        int rc = 0;
        try {
            while (abiRs.next()) {
                abiPKey.setContent(abiRs);
                // Existing photos are deleted through inventar rows of this Inventur, so this
                // relies on loadInventar having stored them first.
                sql.executeUpdate("delete from inventarfoto where exists (select 1 from inventar where inventarfoto.mandant=inventar.mandant and inventarfoto.nummer=inventar.nummer and " + abiPKey.getWhereString("inventar") + ")", new Object[]{abiPKey});
                B3MessageQryRequest anfr = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryFotoAbiReq);
                B3MessageQryResponse antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryFotoResp);
                anfr.sKey.copyFrom(abiPKey);
                rc = conn.anfragen3("FOTOQRY", "IQRA", anfr, antw);
                while (rc == 0 && antw.count.getContent() != 0) {
                    for (int i = 0; i < antw.count.getContent(); i++) {
                        if (isCancelled(thread)) {
                            throw new Exception("Download abgebrochen.");
                        }
                        setProgressBar(thread, "Inventar-Fotos", i + 1, antw.count.getContent());
                        fotos.add(((DtaInvFotoPKey) antw.getZeile(i).clone()));
                        count++;
                    }
                    if (antw.count.getContent() < antw.zeile.length) {
                        break;
                    }
                    anfr.token.copyFrom(antw.token);
                    antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryFotoResp);
                    rc = conn.anfragen3("FOTOQRY", "IQRA", anfr, antw);
                }
            }
            {
                // Second phase: the collected keys are fetched one by one with the same part-wise
                // protocol as the temporary photos.
                for (int i = 0; i < fotos.size(); i++) {
                    if (isCancelled(thread)) {
                        throw new Exception("Download abgebrochen.");
                    }
                    setProgressBar(thread, "Inventar-Fotos", i + 1, fotos.size());
                    DtaInvFotoPKey fotoPKey = (DtaInvFotoPKey) fotos.get(i);
                    B3MessageGetRequest getReq = (B3MessageGetRequest) MessageFactory.newGetReq(MessageFactory.getFotoReq);
                    B3MessageGetResponse getResp = (B3MessageGetResponse) MessageFactory.newGetResp(MessageFactory.getFotoResp);
                    ((DtaInvFotoGetReq) getReq.pKey).pKey.copyFrom(fotoPKey);
                    rc = conn.anfragen3("FOTOGET", "IGET", getReq, getResp);
                    // Return code 1 skips the photo without failing the download.
                    if (rc == 1) {
                        rc = 0;
                        continue;
                    }
                    if (rc == 0) {
                        B2DataElementStringItem fileName = new B2DataElementStringItem(255);
                        fileName.copyFrom(((DtaInvFotoGetResp) getResp.data).fileName);
                        byte[] odata = ((DtaInvFotoGetResp) getResp.data).data.daten.getByteContent();
                        int size = odata.length;
                        int pos = 0;
                        byte[] data = new byte[0];
                        // Foto stückweise holen, bis der Server keine Daten mehr liefert
                        while (size > 0) {
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            try {
                                os.write(data);
                                os.write(odata);
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw new RuntimeException(e);
                            }
                            data = os.toByteArray();
                            pos = data.length;
                            getReq = (B3MessageGetRequest) MessageFactory.newGetReq(MessageFactory.getFotoReq);
                            getResp = (B3MessageGetResponse) MessageFactory.newGetResp(MessageFactory.getFotoResp);
                            ((DtaInvFotoGetReq) getReq.pKey).pKey.copyFrom(fotoPKey);
                            ((DtaInvFotoGetReq) getReq.pKey).fileName.copyFrom(fileName);
                            ((DtaInvFotoGetReq) getReq.pKey).pos.setContent("" + pos);
                            rc = conn.anfragen3("FOTOGET", "IGET", getReq, getResp);
                            if (rc != 0) {
                                break;
                            }
                            odata = ((DtaInvFotoGetResp) getResp.data).data.daten.getByteContent();
                            size = odata.length;
                        }
                        if (rc == 0) {
                            DtaInvFoto fotoPojo = new DtaInvFoto();
                            fotoPojo.pKey.copyFrom(fotoPKey);
                            fotoPojo.data.daten.setByteContent(data);
                            // Photo bytes are bound separately from the key in the insert
                            // parameters.
                            sql.executeUpdate("insert into inventarfoto " + fotoPojo.getInsertString(), new Object[]{fotoPojo.pKey, fotoPojo.data.daten.getByteContent()});
                            new File(fileName.toString()).delete();
                            continue;
                        }
                    }
                    break;
                }
                if(mode == SyncMode.FILEEXP) {
                    writeProtocol(count + " Inventar-Fotos exportiert.");
                } else {
                    writeProtocol(count + " Inventar-Fotos geladen.");
                }
                if (rc != 0) {
                    throw new Exception(conn.getMessage());
                }
            }
        } finally {
            sql.close(abiRs);
        }
        return true;
    }

    /**
     * Loads the photos of the template records with an IQRM query for the Buchungskreis, fetching
     * each photo directly as its key arrives rather than collecting the keys first.
     */
    private boolean loadMusterFoto(IB2Thread thread, DtaMandantPKey buchungskreisPKey) throws Exception {
        setProgressBar(thread, "Muster-Fotos laden", 0, 0);
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        String[] range = Methods.getTemplateRange();
        int rc = 0;
        int count = 0;
        // Template photos in the template number range are deleted first, using the same
        // string-concatenated range as loadMuster.
        sql.executeUpdate("delete from inventarfoto where mandant=? and haushalt=? " + "and (nummer>='" + range[0] + "' and nummer<='" + range[1] + "')", new Object[]{buchungskreisPKey});
        B3MessageQryRequest anfr = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryFotoReq);
        B3MessageQryResponse antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryFotoResp);
        anfr.sKey.copyFrom(buchungskreisPKey);
        rc = conn.anfragen3("FOTOQRY", "IQRM", anfr, antw);
        while (rc == 0 && antw.count.getContent() != 0) {
            for (int i = 0; i < antw.count.getContent(); i++) {
                if (isCancelled(thread)) {
                    throw new Exception("Download abgebrochen.");
                }
                setProgressBar(thread, "Muster-Fotos", i + 1, antw.count.getContent());
                B3MessageGetRequest getReq = (B3MessageGetRequest) MessageFactory.newGetReq(MessageFactory.getFotoReq);
                B3MessageGetResponse getResp = (B3MessageGetResponse) MessageFactory.newGetResp(MessageFactory.getFotoResp);
                ((DtaInvFotoGetReq) getReq.pKey).pKey.copyFrom(antw.getZeile(i));
                int getRc = conn.anfragen3("FOTOGET", "IGET", getReq, getResp);
                // Return code 1 skips the photo without counting it, since continue jumps over
                // count++.
                if (getRc == 1) {
                    continue;
                }
                if (getRc == 0) {
                    B2DataElementStringItem fileName = new B2DataElementStringItem(255);
                    fileName.copyFrom(((DtaInvFotoGetResp) getResp.data).fileName);
                    byte[] odata = ((DtaInvFotoGetResp) getResp.data).data.daten.getByteContent();
                    int size = odata.length;
                    int pos = 0;
                    byte[] data = new byte[0];
                    // Foto stückweise holen, bis der Server keine Daten mehr liefert
                    while (size > 0) {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        try {
                            os.write(data);
                            os.write(odata);
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                        data = os.toByteArray();
                        pos = data.length;
                        getReq = (B3MessageGetRequest) MessageFactory.newGetReq(MessageFactory.getFotoReq);
                        getResp = (B3MessageGetResponse) MessageFactory.newGetResp(MessageFactory.getFotoResp);
                        ((DtaInvFotoGetReq) getReq.pKey).pKey.copyFrom(antw.getZeile(i));
                        ((DtaInvFotoGetReq) getReq.pKey).fileName.copyFrom(fileName);
                        ((DtaInvFotoGetReq) getReq.pKey).pos.setContent("" + pos);
                        getRc = conn.anfragen3("FOTOGET", "IGET", getReq, getResp);
                        if (getRc != 0) {
                            break;
                        }
                        odata = ((DtaInvFotoGetResp) getResp.data).data.daten.getByteContent();
                        size = odata.length;
                    }
                    if (getRc == 0) {
                        DtaInvFoto fotoPojo = new DtaInvFoto();
                        fotoPojo.pKey.copyFrom(antw.getZeile(i));
                        fotoPojo.data.daten.setByteContent(data);
                        sql.executeUpdate("insert into inventarfoto " + fotoPojo.getInsertString(), new Object[]{fotoPojo.pKey, fotoPojo.data.daten.getByteContent()});
                        new File(fileName.toString()).delete();
                    } else {
                        // A failed part request stores its code in rc and breaks the row loop; the
                        // rc check below then leaves the paging loop too.
                        rc = getRc;
                        break;
                    }
                } else {
                    rc = getRc;
                    break;
                }
                // Only photos that were fetched and inserted reach this increment.
                count++;
            }
            if (rc != 0) {
                break;
            }
            if (antw.count.getContent() < antw.zeile.length) {
                break;
            }
            anfr.token.copyFrom(antw.token);
            antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryFotoResp);
            rc = conn.anfragen3("FOTOQRY", "IQRM", anfr, antw);
        }
        if(mode == SyncMode.FILEEXP) {
            writeProtocol(count + " Muster-Fotos exportiert.");
        } else {
            writeProtocol(count + " Muster-Fotos geladen.");
        }
        if (rc != 0) {
            throw new Exception(conn.getMessage());
        }
        return true;
    }

    /**
     * Replaces the local quantity units. Duplicate keys are ignored, other SQL errors logged, and
     * any further exception from the insert block is printed and skipped so one bad row does not
     * stop the rest.
     */
    private boolean loadMengenEinheiten(IB2Thread thread, DtaMandantPKey buchungskreisPKey) throws Exception {
        setProgressBar(thread, "Mengeneinheiten laden", 0, 0);
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        sql.executeUpdate("delete from mengeneinheit where mandant=? and haushalt=?", new Object[]{buchungskreisPKey});
        B3MessageQryRequest anfr = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryMenReq);
        B3MessageQryResponse antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryMenResp);
        anfr.sKey.copyFrom(buchungskreisPKey);
        int rc = conn.anfragen3("MENQRY", "IQRX", anfr, antw);
        int mengen = 0;
        while (rc == 0 && antw.count.getContent() != 0) {
            for (int i = 0; i < antw.count.getContent(); i++) {
                if (isCancelled(thread)) {
                    throw new Exception("Download abgebrochen.");
                }
                setProgressBar(thread, "Mengeneinheiten", i + 1, antw.count.getContent());
                ((DtaMengenEinheit) antw.getZeile(i)).pKey.manHH.copyFrom(buchungskreisPKey);
                try {
                    try {
                        sql.executeUpdate("insert into mengeneinheit " + antw.getZeile(0).getInsertString(), new Object[]{antw.getZeile(i)});
                        mengen++;
                    } catch (SQLException x) {
                        if (!sql.isDuplicateKey(x)) {
                            writeProtocol(x.getMessage());
                        }
                    }
                } catch (Exception x) {
                    B2Protocol.getInstance().printError(x);
                }
            }
            if (antw.count.getContent() < antw.zeile.length)
                break;
            anfr.token.copyFrom(antw.token);
            antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryMenResp);
            rc = conn.anfragen3("MENQRY", "IQRX", anfr, antw);
        }
        if(mode == SyncMode.FILEEXP) {
            writeProtocol(mengen + " Mengeneinheiten exportiert.");
        } else {
            writeProtocol(mengen + " Mengeneinheiten geladen.");
        }
        if (rc != 0) {
            throw new Exception(conn.getMessage());
        }
        return true;
    }

    /**
     * Replaces the local tabellen rows in bulk. A BCNT request first asks for the total row count
     * so the progress bar has a maximum, then BULK requests page through the rows.
     */
    protected boolean loadTabellen(IB2Thread thread, DtaMandantPKey buchungskreisPKey) throws Exception {
        setProgressBar(thread, "Tabellen laden", 0, 0);
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        sql.executeUpdate("delete from tabellen where mandant=? and haushalt=?", new Object[]{buchungskreisPKey});
        B3MessageQryRequest anfr = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryBulkReq);
        B3MessageQryResponse antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryCountResp);
        anfr.sKey.copyFrom(buchungskreisPKey);
        // The same request object is used for the count and the bulk query; only the response type
        // differs.
        int rc = conn.anfragen3("TABQRY", "BCNT", anfr, antw);
        int maxAnzahl = 0;
        // When the count request fails or returns no row, maxAnzahl stays 0 and the progress bar
        // gets no maximum.
        if (rc == 0 && antw.count.getContent() != 0) {
            maxAnzahl = ((DtaCountData) antw.getZeile(0)).count.getContent();
        }
        setProgressBar(thread, "Tabellen laden", 0, maxAnzahl);
        antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryTabResp);
        rc = conn.anfragen3("TABQRY", "BULK", anfr, antw);
        int tabellen = 0;
        while (rc == 0 && antw.count.getContent() != 0) {
            for (int i = 0; i < antw.count.getContent(); i++) {
                if (isCancelled(thread)) {
                    throw new Exception("Download abgebrochen.");
                }
                ((DtaTabellen) antw.getZeile(i)).pKey.manHH.copyFrom(buchungskreisPKey);
                try {
                    try {
                        sql.executeUpdate("insert into tabellen " + antw.getZeile(0).getInsertString(), new Object[]{antw.getZeile(i)});
                        tabellen++;
                        // Progress advances only on successful inserts, so duplicates and failed
                        // rows do not move it.
                        setProgressBar(thread, "Tabellen", tabellen, maxAnzahl);
                    } catch (SQLException x) {
                        if (!sql.isDuplicateKey(x)) {
                            writeProtocol(x.getMessage());
                        }
                    }
                } catch (Exception x) {
                    B2Protocol.getInstance().printError(x);
                }
            }
            if (antw.count.getContent() < antw.zeile.length)
                break;
            anfr.token.copyFrom(antw.token);
            antw = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryTabResp);
            rc = conn.anfragen3("TABQRY", "BULK", anfr, antw);
        }
        if(mode == SyncMode.FILEEXP) {
            writeProtocol(tabellen + " Tabellenzeilen exportiert.");
        } else {
            writeProtocol(tabellen + " Tabellenzeilen geladen.");
        }
        if (rc != 0) {
            throw new Exception(conn.getMessage());
        }
        return true;
    }

    /**
     * Adds up the counted results over every local gang of the Buchungskreis assigned to this
     * device; resourceid is padded to 8 characters to match the stored column.
     */
    private int getZaehlergebnisCountProResource(DtaMandantPKey buckr, String resourceid) throws SQLException, ParseException {
        DtaGang gang = new DtaGang();
        ResultSet grs = sql.executeQuery("select " + ((DtaGangPKey) gang.pKey).getSelectString() + " from gangliste where " + buckr.getWhereString()
                + " and resourceid=?", new Object[]{
                buckr,
                B2Convert.fill(resourceid, 8)
        });
        int count = 0;
        try {
            while (grs.next()) {
                gang.pKey.setContent(grs);
                count += getZaehlergebnisCountProGang(gang.pKey);
            }
        } finally {
            sql.close(grs);
        }
        return count;
    }

    /**
     * Counts the count list rows of one gang whose istgebaeude differs from B2Convert.fill("",
     * 10), i.e. rows that carry an actual location.
     */
    private int getZaehlergebnisCountProGang(DtaGangPKey gang) throws SQLException, ParseException {
        ResultSet grs = sql.executeQuery("select count(*) from zaehlliste where " + gang.getWhereString()
                + " and istgebaeude<>?", new Object[]{
                gang,
                B2Convert.fill("", 10)
        });
        try {
            if (grs.next()) {
                return grs.getInt(1);
            } else {
                return 0;
            }
        } finally {
            sql.close(grs);
        }
    }

    /**
     * Counts the count list rows at one room's actual building, floor and room; the gang key
     * argument fills the mandant, haushalt, abinummer and gangnr placeholders.
     */
    private int getZaehlergebnisCountProRaum(DtaRaumListePKey raum) throws SQLException, ParseException {
        ResultSet grs = sql.executeQuery("select count(*) from zaehlliste where mandant=? and haushalt=?"
                + " and abinummer=? and gangnr=? and istgebaeude=? and istetage=? and istraum=?", new Object[]{
                raum.gangkey, raum.gebaeude.toString(), raum.etage.toString(), raum.raum.toString()
        });
        try {
            if (grs.next()) {
                return grs.getInt(1);
            } else {
                return 0;
            }
        } finally {
            sql.close(grs);
        }
    }

    /**
     * Uploads the count results of every local gang assigned to this device. Per gang it checks
     * the server state, deletes the server's gang data, sends count rows, temporary inventories,
     * photos and room statuses, and compares control numbers; it throws at the end when any gang
     * failed or fewer results were sent than found.
     */
    private void saveZaehlliste(IB2Thread thread, DtaMandantPKey mandantHH, String resourceid) throws Exception {
        B2Connection conn = new B2Connection(serviceProvider.getIpLen10Service(), this.user.getUserid(), "Kai", "03.00");
        setProgressBar(thread, "Inventurdaten übertragen", 0, 0);
        // The total counted results for the device is the reference for the progress bar and for
        // the final completeness check.
        int cntZaehlAll = getZaehlergebnisCountProResource(mandantHH, resourceid);
        writeProtocol(cntZaehlAll + " gezählte Inventare für Gerät " + resourceid + " gefunden.");
        DtaGang gangPojo = new DtaGang();
        // Gangs are processed in abinummer, gangnr order; one DtaGang object is refilled per row.
        ResultSet gangRs = sql.executeQuery("select " + gangPojo.getSelectString() + " from gangliste where " + mandantHH.getWhereString() + " and resourceid=? order by abinummer, gangnr", new Object[]{
                mandantHH,
                B2Convert.fill(resourceid, 8)
        });
        int cntZaehlOk = 0;
        // progressCount starts at 1 and grows by one per count row sent, or by a whole gang's
        // count when the gang is skipped; the finally block reports progressCount - 1.
        int progressCount = 1;
        boolean syncOk = true;
        try {
            // The label lets a failed local delete of a finished gang end the loop over all gangs.
            gaenge:
            while (gangRs.next()) {
                writeProtocol("");
                setProgressBar(thread, "Inventurdaten übertragen", progressCount, cntZaehlAll);
                if (isCancelled(thread)) {
                    throw new Exception("Upload abgebrochen.");
                }
                gangPojo.setContent(gangRs);
                int cntZaehlGang = getZaehlergebnisCountProGang(gangPojo.pKey);
                String progressDetail = gangPojo.pKey.abikey.abinummer.toString();
                writeProtocol(cntZaehlGang + " gezählte Inventare für Gang " + progressDetail + "/" + gangPojo.pKey.gangnr.toString() + " gefunden.");
                boolean gangOk;
                // die Inventur muss auf dem Server gestartet sein
                B3MessageGetRequest abiReq = (B3MessageGetRequest) MessageFactory.newGetReq(MessageFactory.getAbiStammReq);
                B3MessageGetResponse abiRsp = (B3MessageGetResponse) MessageFactory.newGetResp(MessageFactory.getAbiStammResp);
                abiReq.pKey.copyFrom(gangPojo.pKey.abikey);
                // The gang is only uploaded when the server's Inventur can be read and has status
                // 2, which the log message calls "gestartet".
                if (conn.anfragen3("ABIGET", "IANZ", abiReq, abiRsp) != 0) {
                    writeProtocol("Die Inventur " + gangPojo.pKey.abikey.abinummer.toString() + " kann nicht vom Server geladen werden:");
                    writeProtocol(conn.getMessage());
                    gangOk = false;
                } else if (((DtaAbiStammData) abiRsp.data).status.getContent() == 2) {
                    gangOk = true;
                } else {
                    writeProtocol("Die Inventur " + gangPojo.pKey.abikey.abinummer.toString() + " befindet sich nicht im Status \"gestartet\".");
                    gangOk = false;
                }
                // der Gang muss diesem Gerät zugeordnet und noch nicht beendet sein
                if (gangOk) {
                    B3MessageGetRequest gangReq = (B3MessageGetRequest) MessageFactory.newGetReq(MessageFactory.getGangReq);
                    B3MessageGetResponse gangRsp = (B3MessageGetResponse) MessageFactory.newGetResp(MessageFactory.getGangResp);
                    gangReq.pKey.copyFrom(gangPojo.pKey);
                    // The gang must still belong to this device and have a server status below 2;
                    // both checks run and each logs its own reason.
                    if (conn.anfragen3("GANGGET", "IANZ", gangReq, gangRsp) == 0) {
                        DtaGangData gangData = (DtaGangData) gangRsp.data;
                        if (!gangData.resourceid.getContent().trim().equalsIgnoreCase(resourceid)) {
                            writeProtocol("Der Inventur-Gang " + gangPojo.pKey.abikey.abinummer.toString() + "/" + gangPojo.pKey.gangnr.toString() + " ist einem anderen Gerät zugeordnet.");
                            gangOk = false;
                        }
                        if (gangData.status.getContent() >= 2) {
                            writeProtocol("Der Inventur-Gang " + gangPojo.pKey.abikey.abinummer.toString() + "/" + gangPojo.pKey.gangnr.toString() + " ist bereits beendet.");
                            gangOk = false;
                        }
                    } else {
                        writeProtocol("Der Inventur-Gang " + gangPojo.pKey.abikey.abinummer.toString() + "/" + gangPojo.pKey.gangnr.toString() + " kann nicht vom Server geladen werden:");
                        writeProtocol(conn.getMessage());
                        gangOk = false;
                    }
                }
                if (gangOk) {
                    // With all checks passed, the server's data for the gang is deleted by an IDEZ
                    // request before the local counts are sent, so the upload replaces rather than
                    // merges them.
                    B3MessagePutRequest delReq = (B3MessagePutRequest) MessageFactory.newPutReq(MessageFactory.putGangReq);
                    delReq.getPKeyZeile(0).copyFrom(gangPojo.pKey);
                    if (conn.anfragen3("GANGPUT", "IDEZ", delReq, null) != 0) {
                        writeProtocol("Die Daten des Inventur-Gangs " + gangPojo.pKey.abikey.abinummer.toString() + "/" + gangPojo.pKey.gangnr.toString() + " konnten auf dem Server nicht gelöscht werden:");
                        writeProtocol(conn.getMessage());
                        gangOk = false;
                    }
                }
                int cntZaehlGangOk = 0;
                if (gangOk) {
                    DtaRaumListe raumPojo = new DtaRaumListe();
                    // Rooms are read in key order; each room's count rows are sent and then its
                    // status is written to the server.
                    ResultSet rrs = sql.executeQuery("select " + raumPojo.getSelectString() + " from raumliste where " + gangPojo.pKey.getWhereString() + " order by mandant, haushalt, abinummer, gangnr, gebaeude, etage, raum", new Object[]{gangPojo.pKey});
                    try {
                        while (rrs.next()) {
                            setProgressBar(thread, "Inventurdaten übertragen", progressCount, cntZaehlAll);
                            if (isCancelled(thread)) {
                                throw new Exception("Upload abgebrochen.");
                            }
                            raumPojo.setContent(rrs);
                            int cntZaehlRaum = getZaehlergebnisCountProRaum(raumPojo.pKey);
                            // Builds "building", "building-floor" or "building-floor-room",
                            // dropping the room when the floor is empty.
                            var raumName = new StringBuffer();
                            raumName.append(raumPojo.pKey.gebaeude.toString().trim());
                            if (!raumPojo.pKey.etage.isContentEmpty()) {
                                raumName.append("-");
                                raumName.append(raumPojo.pKey.etage.toString().trim());
                                if (!raumPojo.pKey.raum.isContentEmpty()) {
                                    raumName.append("-");
                                    raumName.append(raumPojo.pKey.raum.toString().trim());
                                }
                            }
                            if (cntZaehlRaum > 0) {
                                writeProtocol("Raum " + raumName.toString() + ": " + cntZaehlRaum + " gezählte Inventare.");
                            }
                            DtaZaehlListe zaehllistePojo = new DtaZaehlListe();
                            // Selects the count rows counted in this room, plus rows planned for
                            // this room that have no actual building and a non-empty bemerkung2;
                            // nummer ordering keeps the upload sequence stable.
                            ResultSet zrs = sql.executeQuery(
                                    "select " + zaehllistePojo.getSelectString()
                                            + " from zaehlliste where mandant=? and haushalt=? and abinummer=?" +
                                            " and gangnr=?" +
                                            " and (istgebaeude=? and istetage=? and istraum=?" +
                                            " or sollgebaeude=? and solletage=? and sollraum=? and istgebaeude=? and bemerkung2<>?)" +
                                            " order by nummer",
                                    new Object[]{
                                            raumPojo.pKey.gangkey,
                                            raumPojo.pKey.gebaeude.toString(),
                                            raumPojo.pKey.etage.toString(),
                                            raumPojo.pKey.raum.toString(),
                                            raumPojo.pKey.gebaeude.toString(),
                                            raumPojo.pKey.etage.toString(),
                                            raumPojo.pKey.raum.toString(),
                                            B2Convert.fill("", 10),
                                            B2Convert.fill("", 100)
                                    }
                            );
                            // zaehlOk turns false when any row, temporary inventory or photo of
                            // this room fails, and then downgrades the room and the gang.
                            boolean zaehlOk = true;
                            int cntZaehlDruck = 0;
                            try {
                                while (zrs.next()) {
                                    zaehllistePojo.setContent(zrs);
                                    setProgressBar(thread, "Inventurdaten übertragen", progressCount, cntZaehlAll);
                                    if (isCancelled(thread)) {
                                        throw new Exception("Upload abgebrochen.");
                                    }
                                    String rcMsg;
                                    B3MessagePutRequest putReq = (B3MessagePutRequest) MessageFactory.newPutReq(MessageFactory.putZlstReq);
                                    ((DtaZaehlListePKey) putReq.getPKeyZeile(0)).copyFrom(zaehllistePojo.pKey);
                                    ((DtaZaehlListeData) putReq.getDataZeile(0)).copyFrom(zaehllistePojo.data);
                                    // Each count row is written with IWRT. When it has an actual
                                    // building, its temporary inventory row, if present locally,
                                    // is uploaded as well.
                                    if (conn.anfragen3("ZLSTPUT", "IWRT", putReq, null) == 0) {
                                        if (!zaehllistePojo.data.istgebaeude.isContentEmpty()) {
                                            DtaInvTmp tmpPojo = new DtaInvTmp();
                                            ResultSet trs = sql.executeQuery("select " + tmpPojo.getSelectString() + " from inventartmp where " + zaehllistePojo.pKey.getWhereString(), new Object[]{zaehllistePojo.pKey});
                                            try {
                                                if (trs.next()) {
                                                    tmpPojo.setContent(trs);
                                                    putReq = (B3MessagePutRequest) MessageFactory.newPutReq(MessageFactory.putInvTmpReq);
                                                    putReq.getPKeyZeile(0).copyFrom(tmpPojo.pKey);
                                                    putReq.getDataZeile(0).copyFrom(tmpPojo.data);
                                                    if (conn.anfragen3("INVTMPPUT", "IUPL", putReq, null) == 0) {
                                                        rcMsg = null;
                                                    } else {
                                                        rcMsg = conn.getMessage();
                                                        zaehlOk = false;
                                                    }
                                                } else if (zaehllistePojo.data.neu.isContentEmpty()) {
                                                    // With no temporary row, a row whose neu field is
                                                    // empty needs nothing more; a row marked new without
                                                    // temporary data is an error.
                                                    rcMsg = null;
                                                } else {
                                                    rcMsg = "Keine Daten zum neuen Inventar " + zaehllistePojo.pKey.nummer.toString().trim() + " vorhanden.";
                                                    zaehlOk = false;
                                                }
                                            } finally {
                                                sql.close(trs);
                                            }
                                        } else {
                                            rcMsg = null;
                                        }
                                    } else {
                                        rcMsg = conn.getMessage();
                                        zaehlOk = false;
                                    }
                                    // A row counts towards the transferred total only if it was
                                    // sent without error and either carries an actual location or
                                    // has an empty bemerkung2.
                                    if (rcMsg == null) {
                                        if (!zaehllistePojo.data.istgebaeude.isContentEmpty() || !zaehllistePojo.data.istetage.isContentEmpty()
                                                || !zaehllistePojo.data.istraum.isContentEmpty() || zaehllistePojo.data.bemerkung2.isContentEmpty()) {
                                            cntZaehlDruck++;
                                        }
                                    } else {
                                        writeProtocol("Die Daten zu Inventar " + zaehllistePojo.pKey.nummer.toString().trim() + " konnten nicht übertragen werden:");
                                        writeProtocol(rcMsg);
                                    }
                                    // The photo key is copied from the count row key; the
                                    // temporary photo is read from inventarfototmp by it.
                                    B3AbstractDataGroupItem fotoPKey = new DtaZaehlListePKey();
                                    fotoPKey.copyFrom(zaehllistePojo.pKey);
                                    // jetzt das Foto zum Inventar in Teilen hochladen
                                    ResultSet frs = sql.executeQuery("select daten from inventarfototmp where " + fotoPKey.getWhereString(), new Object[]{fotoPKey});
                                    try {
                                        if (frs.next()) {
                                            String fileName = "";
                                            byte[] tdata = frs.getBytes(1);
                                            B3MessagePutRequest fotoPutReq = (B3MessagePutRequest) MessageFactory.newPutReq(MessageFactory.putFotoTmpReq);
                                            B3MessagePutResponse fotoPutRsp = (B3MessagePutResponse) MessageFactory.newPutResp(MessageFactory.putFotoTmpResp);
                                            // Parts are at most FOTO_TEIL bytes. A part shorter
                                            // than FOTO_TEIL is the last: with 2.5 parts' worth of
                                            // data, parts of FOTO_TEIL, FOTO_TEIL and half
                                            // FOTO_TEIL are sent; with exactly two parts' worth, a
                                            // third empty part is sent; with no bytes, one empty
                                            // part is sent.
                                            int size = Math.min(AppInventar.FOTO_TEIL, tdata.length);
                                            int pos = 0;
                                            boolean putOk = true;
                                            // putOk is cleared before sending the short part, so
                                            // the loop sends it and stops at the top of the next
                                            // pass with rcMsg set to null.
                                            while (true) {
                                                if (!putOk) {
                                                    rcMsg = null;
                                                    break;
                                                }
                                                if (size != AppInventar.FOTO_TEIL) {
                                                    putOk = false;
                                                }
                                                fotoPutReq = (B3MessagePutRequest) MessageFactory.newPutReq(MessageFactory.putFotoTmpReq);
                                                fotoPutRsp = (B3MessagePutResponse) MessageFactory.newPutResp(MessageFactory.putFotoTmpResp);
                                                ((DtaZaehlListePKey) fotoPutReq.getPKeyZeile(0)).copyFrom(fotoPKey);
                                                ((DtaInvFotoTmpPutReq) fotoPutReq.getDataZeile(0)).fileName.setContent(fileName);
                                                int end = pos + size;
                                                byte[] data = Arrays.copyOfRange(tdata, pos, end);
                                                ((DtaInvFotoTmpPutReq) fotoPutReq.getDataZeile(0)).dtaInvFotoTmp.data.daten.setByteContent(data, size);
                                                int putRc = conn.anfragen3("FOTOTMPPUT", "IPUT", fotoPutReq, fotoPutRsp);
                                                if (putRc != 0) {
                                                    rcMsg = conn.getMessage();
                                                    zaehlOk = false;
                                                    break;
                                                }
                                                // The first request sends an empty file name; each
                                                // answer returns the name to use for the following
                                                // part.
                                                fileName = ((DtaInvFotoPutResp) fotoPutRsp.data).fileName.toString().trim();
                                                size = Math.min(AppInventar.FOTO_TEIL, tdata.length - end);
                                                pos = end;
                                            }
                                        }
                                    } finally {
                                        sql.close(frs);
                                    }
                                    // When a photo part fails, rcMsg holds the connection message
                                    // and is logged under the photo heading.
                                    if (rcMsg != null) {
                                        writeProtocol("Das Foto zu Inventar " + zaehllistePojo.pKey.nummer.toString().trim() + " konnte nicht übertragen werden:");
                                        writeProtocol(rcMsg);
                                    }
                                    // One progress step per count row, whether or not it was sent
                                    // successfully.
                                    progressCount++;
                                }
                            } finally {
                                sql.close(zrs);
                            }
                            // A failed room whose local status is 3 is set to 1 both in memory and
                            // in raumliste, and the gang is marked as failed.
                            if (!zaehlOk) {
                                if (raumPojo.data.status.getContent() == 3) {
                                    raumPojo.data.status.setContent(1);
                                    sql.executeUpdate("update raumliste set status=1 where " + raumPojo.pKey.getWhereString(), new Object[]{raumPojo.pKey});
                                    writeProtocol("Status für Raum " + raumName.toString() + " geändert.");
                                }
                                gangOk = false;
                            }
                            // The room's status is written to the server with IUPD; on failure
                            // only the in-memory status is set to 1 and the gang fails.
                            B3MessagePutRequest uReq = (B3MessagePutRequest) MessageFactory.newPutReq(MessageFactory.putRlstReq);
                            uReq.getPKeyZeile(0).copyFrom(raumPojo.pKey);
                            uReq.getDataZeile(0).copyFrom(raumPojo.data);
                            if (conn.anfragen3("RLSTPUT", "IUPD", uReq, null) != 0) {
                                writeProtocol("Status für Standort " + raumName.toString() + " kann auf dem Server nicht geändert werden.");
                                raumPojo.data.status.setContent(1);
                                gangOk = false;
                            }
                            // Rooms add their successful rows to the gang total even when the gang
                            // later fails.
                            cntZaehlGangOk += cntZaehlDruck;
                        }
                    } finally {
                        sql.close(rrs);
                    }
                    // A gang that passed every room is checked by comparing the control number
                    // computed from the local tables with the one the server computes for the same
                    // gang key.
                    if (gangOk) {
                        String kontrollzahl = Methods.getKontrollZahl(sql, gangPojo);
                        String kontrollzahl2 = Methods.getKontrollZahl(serviceProvider, this.user, gangPojo.pKey);
                        if (kontrollzahl.equals(kontrollzahl2)) {
                            writeProtocol("Gang " + gangPojo.pKey.abikey.abinummer.toString() + "/" + gangPojo.pKey.gangnr.toString() + ":\n" + "  Datenübertragung erfolgreich.");
                            writeProtocol("Kontrollzahl: " + kontrollzahl2);
                        } else {
                            writeProtocol("Gang " + gangPojo.pKey.abikey.abinummer.toString() + "/" + gangPojo.pKey.gangnr.toString() + ":\n Fehler bei der Datenübertragung.");
                            gangOk = false;
                        }
                    }
                    // A failed gang with status 2 or more is set back to 1 locally, so its status
                    // sent to the server below and its local status stay at 1, and the gang is not
                    // deleted.
                    if (!gangOk) {
                        if (gangPojo.data.status.getContent() >= 2) {
                            gangPojo.data.status.setContent(1);
                            sql.executeUpdate("update gangliste set status=1 where " + gangPojo.pKey.getWhereString(), new Object[]{gangPojo.pKey});
                            writeProtocol("Status für Gang " + gangPojo.pKey.abikey.abinummer.toString() + "/" + gangPojo.pKey.gangnr.toString() + " geändert.");
                        }
                        syncOk = false;
                    }
                    // The gang's status is always written back to the server once its data was
                    // deleted there; a failure downgrades the in-memory status to 1.
                    B3MessagePutRequest gReq = (B3MessagePutRequest) MessageFactory.newPutReq(MessageFactory.putGangReq);
                    ((DtaGangPKey) gReq.getPKeyZeile(0)).copyFrom(gangPojo.pKey);
                    ((DtaGangData) gReq.getDataZeile(0)).copyFrom(gangPojo.data);
                    if (conn.anfragen3("GANGPUT", "IUPD", gReq, null) != 0) {
                        writeProtocol("Status für Gang " + gangPojo.pKey.abikey.abinummer.toString() + "/" + gangPojo.pKey.gangnr.toString() + " kann auf dem Server nicht geändert werden.");
                        gangPojo.data.status.setContent(1);
                        syncOk = false;
                    }
                    cntZaehlOk += cntZaehlGangOk;
                    // Outside file import, a gang whose status is still 2 or more is removed from
                    // the local tables. deleteGang returns true whenever it does not throw, so the
                    // labeled break is reached only if that result changes.
                    if (mode != SyncMode.FILEIMP && gangPojo.data.status.getContent() >= 2 && !deleteGang(thread, gangPojo, sql)) {
                        break gaenge;
                    }
                } else {
                    // A gang that failed the server checks contributes no rows; its count is
                    // skipped in the progress and the run is marked failed.
                    progressCount += cntZaehlGang;
                    syncOk = false;
                }
                writeProtocol(cntZaehlGangOk + " von " + cntZaehlGang + " gezählten Inventaren für Gang " + gangPojo.pKey.abikey.abinummer.toString() + "/" + gangPojo.pKey.gangnr.toString() + " übertragen.");
            }
        } finally {
            // Runs even after an exception, so the progress bar shows the last position reached.
            setProgressBar(thread, "Inventurdaten übertragen", progressCount - 1, cntZaehlAll);
            sql.close(gangRs);
        }
        writeProtocol(cntZaehlOk + " von " + cntZaehlAll + " gezählten Inventaren für Gerät " + resourceid + " übertragen.");
        // Both a failed gang and a mismatch between transferred and found results make the upload
        // fail; for example 40 of 42 results sent throws even when every gang reported success.
        if (!syncOk || cntZaehlOk != cntZaehlAll) {
            throw new Exception("Bei der Synchronisation sind Fehler aufgetreten.\n" + "Bitte kontrollieren Sie das Übertragungsprotokoll.");
        }
    }

    /**
     * Alle Datensätze zu einem Gang aus den lokalen Tabellen löschen.
     *
     * @return true bei Erfolg
     */
    protected boolean deleteGang(IB2Thread thread, DtaGang gang, AbstractSql sql) throws SQLException, ParseException {
        // Delete order: the gang's detail tables first, then the gang row, then the Inventur when
        // no gang of it remains, and finally the whole Buchungskreis when no Inventur remains. The
        // sql parameter shadows the field; saveZaehlliste passes the field itself.
        boolean ok = true;
        sql.executeUpdate("delete from zaehlliste where " + gang.pKey.getWhereString(), new Object[]{gang.pKey});
        sql.executeUpdate("delete from inventartmp where " + gang.pKey.getWhereString(), new Object[]{gang.pKey});
        sql.executeUpdate("delete from inventarfototmp where " + gang.pKey.getWhereString(), new Object[]{gang.pKey});
        sql.executeUpdate("delete from raumliste where " + gang.pKey.getWhereString(), new Object[]{gang.pKey});
        sql.executeUpdate("delete from gangliste where " + gang.pKey.getWhereString(), new Object[]{gang.pKey});
        // wenn keine weiteren Gänge vorhanden, Inventurstamm löschen
        ResultSet rs = sql.executeQuery("select count(*) from gangliste where " + gang.pKey.abikey.getWhereString(), new Object[]{gang.pKey.abikey});
        try {
            if (rs.next()) {
                if (rs.getInt(1) == 0) {
                    sql.executeUpdate("delete from abistamm where " + gang.pKey.abikey.getWhereString(), new Object[]{gang.pKey.abikey});
                    sql.executeUpdate("delete from abibereich where " + gang.pKey.abikey.getWhereString(), new Object[]{gang.pKey.abikey});
                }
            }
        } finally {
            sql.close(rs);
        }
        // wenn keine weiteren Inventuren vorhanden, Datenbank für den Buchungskreis zurücksetzen
        rs = sql.executeQuery("select count(*) from abistamm where " + gang.pKey.abikey.manHH.getWhereString(), new Object[]{gang.pKey.abikey.manHH});
        try {
            if (rs.next()) {
                if (rs.getInt(1) == 0) {
                    // The mandant/haushalt key is converted into a fresh Buchungskreis pojo
                    // because resetDatabase reads getMandant and getBuckr.
                    resetDatabase(thread, (Buchungskreis) PojoConverter.convertToPojo(gang.pKey.abikey.manHH, new Buchungskreis()));
                }
            }
        } finally {
            sql.close(rs);
        }
        writeProtocol("Daten zu Inventur-Gang " + gang.pKey.abikey.abinummer.toString() + "/" + gang.pKey.gangnr.toString() + " nach Übertragung gelöscht.");
        return ok;
    }

    /**
     * Checks every local gang of the Buchungskreis by comparing the control number of the local
     * tables with the server's, logging each result. It keeps going after a mismatch, so the
     * protocol lists every failing gang, and returns false if any differed.
     */
    private boolean checkDownload(IB2Thread thread, Buchungskreis buckr) throws Exception {
        setProgressBar(thread, "Übertragung prüfen", 0, 0);
        boolean downloadOk = true;
        DtaGang pojo = new DtaGang();
        // Mandant and buckr are bound as two separate strings here, unlike the loaders, which bind
        // the converted key object.
        ResultSet rs = sql.executeQuery("select " + pojo.getSelectString() + " from gangliste where mandant=? and haushalt=?", new Object[]{
                buckr.getMandant(),
                buckr.getBuckr()
        });
        try {
            while (rs.next()) {
                pojo.setContent(rs);
                String kontrollzahl1 = Methods.getKontrollZahl(sql, pojo);
                String kontrollzahl2 = Methods.getKontrollZahl(serviceProvider, this.user, pojo.pKey);
                if (!kontrollzahl1.equals(kontrollzahl2)) {
                    writeProtocol("Gang " + pojo.pKey.abikey.abinummer.toString() + "/" + pojo.pKey.gangnr.toString() + ": Fehler bei der Datenübertragung.");
                    downloadOk = false;
                } else {
                    writeProtocol("Gang " + pojo.pKey.abikey.abinummer.toString() + "/" + pojo.pKey.gangnr.toString() + ": Datenübertragung erfolgreich.");
                }
            }
        } finally {
            sql.close(rs);
        }
        return downloadOk;
    }

    /**
     * Deletes all local data of one Buchungskreis: first the foreign keys of its inventory
     * records, then the mandant/haushalt rows of every table listed in Const.syncTables, advancing
     * the progress bar per table.
     */
    private void resetDatabase(IB2Thread thread, Buchungskreis buckr) throws SQLException, ParseException {
        // This delete has to run while the matching inventar rows still exist, since it finds its
        // rows only through them.
        sql.executeUpdate(
                "delete from inventarfremd where exists (select 1 from inventar where inventarfremd.mandant=inventar.mandant"
                        + " and inventarfremd.nummer=inventar.nummer"
                        + " and inventar.mandant=? and inventar.haushalt=?)",
                new Object[]{buckr.getMandant(), buckr.getBuckr()});
        for (int i = 0; i < Const.syncTables.length; i++) {
            setProgressBar(thread, "Datenbank zurücksetzen", i + 1, Const.syncTables.length);
            sql.executeUpdate("delete from " + Const.syncTables[i] + " where mandant=? and haushalt=?", new Object[]{buckr.getMandant(), buckr.getBuckr()});
        }
        writeProtocol("Datenbank zurückgesetzt.");
    }

    /**
     * Writes a backup of the local database to the given zip file; called only by the backup
     * branches of execute before the protocol is cleared.
     */
    protected abstract void dumpDatabase(String filename, String userid, String resourceid, String mandant, AbstractSql sql);

    /**
     * Sends the message to B2Protocol as a warning, appends it to the protocol and passes it to
     * every registered listener with position and maximum 0.
     */
    public void writeProtocol(String message) {
        // A null message, as a null getMessage() from a connection or exception can produce, is
        // replaced by a fixed text so the protocol never holds null.
        if (message == null) {
            message = "NullPointerException";
        }
        B2Protocol.getInstance().warning(message);
        protocol.add(message);
        for (Object listener : syncStatusListener) {
            ((ProgressListener) listener).onProgress(message, 0, 0);
        }
    }

    /**
     * Callers pass 0 and 0 at the start of each step and a one-based position with its total
     * inside loops.
     */
    protected abstract void setProgressBar(IB2Thread thread, String progressMsg, int pos, int maxpos);

    /**
     * Without a thread the run can never be cancelled; otherwise the thread's own flag decides.
     */
    protected boolean isCancelled(IB2Thread thread) {
        if (thread == null) {
            return false;
        }
        return thread.isCancelled();
    }

    /**
     * Writes each protocol entry as one line into the given file, keeping any line breaks inside
     * entries. A failure is only added to the protocol and never thrown, so the caller's result is
     * unaffected.
     */
    private void saveLog(String filename) {
        try {
            PrintStream ps = new PrintStream(new FileOutputStream(filename), true);
            try {
                Iterator i = protocol.iterator();
                while (i.hasNext()) {
                    ps.println((String) i.next());
                }
            } finally {
                ps.close();
            }
        } catch (Exception ex) {
            writeProtocol("Fehler beim Sichern des Protokolls:");
            writeProtocol(ex.getMessage());
        }
    }
}
