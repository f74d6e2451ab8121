/*
 * Wraps one inventory record for document templates, exposing its field values by key along with
 * its sections, history, photo and linked asset. The constructor flattens every section's fields
 * into one sorted map, and the named getters, getFw and getF all read from that map. getInventare
 * and getHasinventare look up a free-field definition by search number and build a single equality
 * condition on it. The first streams the matching stock records and the second only counts them.
 * getAnlage re-initializes the asset wrapper on each call before handing it out.
 */
package de.ixnovo.Kai.server.services.documentTemplateService;

import de.ixnovo.Kai.freeItems.FreifeldException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.SuchKriteriumFreifeld;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ListArt;
import de.ixnovo.Kai.shared.enumeration.SuchArt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

public class InventarWrapper {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final byte[] foto;
    private final Map<String, RubrikWrapper> rubriken;
    private final List<HistorieWrapper> historie;
    private final AnlageWrapper anlage;
    private final Map<String, FeldWrapper> fwMap;

    public InventarWrapper(final ServiceProvider serviceProvider,
                           final User user,
                           final Buchungskreis buckr,
                           final byte[] foto,
                           final Map<String, RubrikWrapper> rubriken,
                           final List<HistorieWrapper> historie,
                           final AnlageWrapper anlage) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.foto = foto;
        this.rubriken = rubriken;
        this.historie = historie;
        this.anlage = anlage;
        this.fwMap = new TreeMap<>();
        // A field "FARBE" in any non-base section is stored as "#FARBE". If two such sections
        // share a field name, the one visited later overwrites the earlier one. The sections map
        // must not be null, or construction fails here.
        this.rubriken.values().forEach(r ->
                r.getFelder().forEach(f ->
                        fwMap.put((r.getName().equals("@GRUND") ? "" : "#") + f.getName(), f)));
    }

    public Object getBuckr()      { return getFw("@BUCKR"); }
    public Object getInvnum()     { return getFw("@INVNUM"); }
    public Object getBez()        { return getFw("@BEZ"); }
    public Object getBes()        { return getFw("@BES"); }
    public Object getMenge()      { return getFw("@MENGE"); }
    public Object getEinheit()    { return getFw("@EINHEIT"); }
    public Object getZudat()      { return getFw("@ZUDAT"); }
    public Object getAbdat()      { return getFw("@ABDAT"); }
    public Object getStatus()     { return getFw("@STATUS"); }
    public Object getTyp()        { return getFw("@TYP"); }
    public Object getUtyp()       { return getFw("@UTYP"); }
    public Object getStandort1()  { return getFw("@STANDORT1"); }
    public Object getStandort2()  { return getFw("@STANDORT2"); }
    public Object getStandort3()  { return getFw("@STANDORT3"); }
    public Object getVorlage()    { return getFw("@VORLAGE"); }
    public Object getOrgeinh()    { return getFw("@ORGEINH"); }
    public Object getUeinh()      { return getFw("@UEINH"); }
    public Object getApplid()     { return getFw("@APPLID"); }
    public Object getAnlkey()     { return getFw("@ANLKEY"); }
    public Object getNzuo()       { return getFw("@NZUO"); }
    public Object getIskoppel()   { return getFw("@ISKOPPEL"); }
    public Object getAbgrund()    { return getFw("@ABGRUND"); }
    public Object getFremdsl()    { return getFw("@FREMDSL"); }
    public Object getInventur()   { return getFw("@INVENTUR"); }
    public Object getLidat()      { return getFw("@LIDAT"); }
    public Object getErdat()      { return getFw("@ERDAT"); }
    public Object getStdat()      { return getFw("@STDAT"); }
    public Object getStuid()      { return getFw("@STUID"); }
    /**
     * Callers must pass the stored key, including the "#" prefix for non-base fields. The result
     * is null when no field has that key.
     */
    public FeldWrapper getF(final String name) {
        return fwMap.get(name);
    }
    public Object getFw(final String name) {
        // The instanceof test also turns a missing key (null) into a null result instead of an
        // exception.
        Object o = fwMap.get(name);
        if(o instanceof FeldWrapper)
            return ((FeldWrapper)o).getWert();
        else
            return null;
    }
    public Collection<FeldWrapper> getFelder() {
        return fwMap.values();
    }
    public RubrikWrapper getRubrik(final String name) {
        return rubriken.get(name);
    }
    public Collection<RubrikWrapper> getRubriken() {
        return rubriken.values();
    }
    /**
     * With true, the result is a new unmodifiable list holding only sections whose hasValues is
     * true. With false, it is the map's live values view.
     */
    public Collection<RubrikWrapper> getRubriken(final boolean nurRubrikenMikInhalt) {
        if(nurRubrikenMikInhalt)
            return rubriken.values().stream().filter(RubrikWrapper::hasValues).toList();
        else
            return rubriken.values();
    }
    public Collection<HistorieWrapper> getHistorie() {
        return historie;
    }
    /**
     * Never returns null: a missing photo yields an empty array, so templates can embed it
     * unconditionally.
     */
    public byte[] getFoto() {
        return (foto == null) ? new byte[]{} : foto;
    }
    public Boolean getHasfoto() {
        return (foto != null && foto.length > 0);
    }
    public Stream<InventarWrapper> getInventare(BigDecimal nbr, String value) throws FreifeldException {
        // suche freifelddef mit nbr
        Optional<FreifeldDef> fdf = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true).stream().filter(d -> d.getSuchfeldnr().equals(nbr.intValue())).findFirst();
        // When no definition has that number, this method returns null, unlike getHasinventare,
        // which returns false.
        if(fdf.isPresent()) {
            FreifeldDef def = fdf.get();
            Suchkriterium suchkriterium = new Suchkriterium();
            suchkriterium.setMandant(buckr.getMandant());
            suchkriterium.setBuckr(buckr.getBuckr());
            suchkriterium.setUserid(user.getUserid());
            suchkriterium.setSuchart(SuchArt.I);
            suchkriterium.setListart(ListArt.BESTAND);
            SuchKriteriumFreifeld skf = new SuchKriteriumFreifeld();
            skf.setIndex(nbr.intValue());
            // The key is six spaces followed by the definition name, and getHasinventare builds
            // the same key. Keep both in step if the format changes.
            skf.setKey("      " + def.getName());
            skf.setOp1("=");
            // The raw value is passed through a Freifeld built on the definition. That way cv1
            // receives whatever getCompareValue derives for that field type, not the caller's
            // string.
            Freifeld f = new Freifeld(def, null);
            f.setValue(value);
            skf.setCv1(f.getCompareValue());
            List<SuchKriteriumFreifeld> lskf = new ArrayList<>();
            lskf.add(skf);
            suchkriterium.setFreeitemswerte(lskf);
            // Results are ordered by "nummer"; the trailing null argument is passed through to
            // Inventare unchanged.
            return new Inventare(serviceProvider, user, buckr, suchkriterium, Arrays.asList("nummer"), null).getInventare();
        }
        // freifelddef nicht gefunden
        return null;
    }
    /**
     * Builds the same criterion as getInventare but asks the inventory service for a count,
     * avoiding loading the records.
     */
    public Boolean getHasinventare(BigDecimal nbr, String value) throws FreifeldException {
        // suche freifelddef mit nbr
        Optional<FreifeldDef> fdf = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true).stream().filter(d -> d.getSuchfeldnr().equals(nbr.intValue())).findFirst();
        if(fdf.isEmpty()) return false;

        FreifeldDef def = fdf.get();
        Suchkriterium suchkriterium = new Suchkriterium();
        suchkriterium.setMandant(this.buckr.getMandant());
        suchkriterium.setBuckr(this.buckr.getBuckr());
        suchkriterium.setUserid(this.user.getUserid());
        suchkriterium.setSuchart(SuchArt.I);
        suchkriterium.setListart(ListArt.BESTAND);
        SuchKriteriumFreifeld skf = new SuchKriteriumFreifeld();
        skf.setIndex(nbr.intValue());
        skf.setKey("      " + def.getName());
        skf.setOp1("=");
        Freifeld f = new Freifeld(def, null);
        f.setValue(value);
        skf.setCv1(f.getCompareValue());
        List<SuchKriteriumFreifeld> lskf = new ArrayList<>();
        lskf.add(skf);
        suchkriterium.setFreeitemswerte(lskf);
        // True as soon as at least one stock record in this company code matches the condition.
        return serviceProvider.getInventarService().getInventarCount(user, this.buckr, suchkriterium).intValue() > 0;
    }
    /**
     * init runs on every call, not just the first, and the method returns null when the record has
     * no linked asset.
     */
    public AnlageWrapper getAnlage() {
        if(anlage != null) anlage.init();
        return anlage;
    }
    public Boolean getHasanlage() {
        return (anlage != null);
    }
}
