/*
 * Evaluates named formula functions on behalf of one user, each taking an Object[] of arguments
 * and resolving values through the services of a ServiceProvider. The context is a Buchungskreis
 * and optionally an Inventar, set by a constructor or by setBuckr/setInv. Most functions first
 * check that the context they need is present and throw a RuntimeException if it is not. They then
 * build a cache key from their normalised arguments, return a cached result of the expected type
 * if one exists, and otherwise call a service and store its answer. The cache is emptied whenever
 * setInv runs, so results never outlive a context change made through it.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class FormelFunctionsNG {
    /**
     * Keys are a function prefix plus the arguments joined with "|"; values are Strings, Maps,
     * BigDecimals or Integers, and each reader checks the type with instanceof before using a hit.
     */
    private Map<String,Object> cache = new HashMap<>();

    private final ServiceProvider serviceProvider;
    private final User user;
    private Buchungskreis buckr;
    private Inventar inv;


    /**
     * Starts without a Buchungskreis or Inventar, so every function that checks buckr throws until
     * setBuckr or setInv is called; randomtext works regardless.
     */
    public FormelFunctionsNG(ServiceProvider serviceProvider, User user) {
        this.serviceProvider = serviceProvider;
        this.user = user;
    }

    /**
     * setBuckr stores buckr before calling setInv with matching mandant and buckr, so no
     * Buchungskreis is loaded from the database here.
     */
    public FormelFunctionsNG(ServiceProvider serviceProvider, User user, Buchungskreis buckr) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        setBuckr(buckr);
    }

    /**
     * Assigns both fields directly, bypassing setInv, so the cache is not cleared and nothing
     * checks that inv belongs to buckr; the caller must pass a matching pair.
     */
    public FormelFunctionsNG(ServiceProvider serviceProvider, User user, Buchungskreis buckr, Inventar inv) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.inv = inv;
    }

    /**
     * buckr is nulled first so setInv cannot keep an old one and always loads the Buchungskreis
     * for the inventory's mandant and buckr.
     */
    public FormelFunctionsNG(ServiceProvider serviceProvider, User user, Inventar inv) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = null;
        setInv(inv);
    }

    /**
     * Uses a placeholder Inventar carrying only mandant and buckr, so inv-based functions run
     * against it rather than a real inventory record; null clears both buckr and inv.
     */
    public FormelFunctionsNG setBuckr(Buchungskreis buckr) {
        if(buckr != null) {
            this.buckr = buckr;
            Inventar tmpInv = new Inventar();
            tmpInv.setMandant(buckr.getMandant());
            tmpInv.setBuckr(buckr.getBuckr());
            return setInv(tmpInv);
        }
        else {
            return setInv(null);
        }
    }

    public FormelFunctionsNG setInv(Inventar inv) {
        // Cleared first because every cached result depends on the current buckr or inv.
        cache.clear();

        if(inv == null) {
            this.inv = null;
            this.buckr = null;
            return this;
        }

        this.inv = inv;

        // Buchungskreis beibehalten, wenn Mandant/Buckr ident
        if(this.buckr != null && this.buckr.getMandant().equals(inv.getMandant()) &&
                this.buckr.getBuckr().equals(inv.getBuckr()))
            return this;

        // Buchungskreis aus der Datenbank holen
        try {
            // If the lookup fails, buckr is set to null while inv already holds the new value, so
            // later buckr-dependent calls throw "nicht verfügbar" until a context is set again.
            this.buckr = serviceProvider.getMandantenService().getBuchungskreis(user,
                    inv.getMandant(), inv.getBuckr());
        } catch (Exception e) {
            this.buckr = null;
            throw new RuntimeException(e);
        }

        return this;
    }

    public User getUser() {
        return user;
    }

    public Inventar getInv() {
        return inv;
    }

    /**
     * Converts each argument with toString, so a null argument raises a NullPointerException; the
     * result is not cached.
     */
    public Map<String,String> anlbu(Object[] params) throws ServiceException {
        if(user == null || buckr == null)
            throw new RuntimeException("Funktion \"anlbu\" nicht verfügbar.");

        String[] nummern = new String[params.length];
        for(int n = 0; n<params.length; n++)
            nummern[n] = params[n].toString();

        return serviceProvider.getAnlagenService().getAnlbu(user, buckr, nummern);
    }

    /**
     * The comparator calls getValue().compareTo, so a null value in the anlbu result raises a
     * NullPointerException. The entries are collected into a TreeMap, which iterates by key, and
     * the merge function keeps the first value if a key repeats.
     */
    public Map<String,String> anlbusorted(Object[] params) throws ServiceException {
        return anlbu(params).entrySet().stream()
                .sorted((o1,o2) -> o1.getValue().compareTo(o2.getValue()))
                .collect(Collectors.toMap(
                        tmpEntry -> tmpEntry.getKey(),
                        tmpEntry -> tmpEntry.getValue(),
                        (oldVal, newVal) -> oldVal, TreeMap::new));
    }

    /**
     * All arguments but the last are the numbers passed to anlbu, and the last one is the key
     * looked up in its result. For example ("A1","A2","A2") queries ["A1","A2"] and returns the
     * value under "A2", or "" if absent. An empty params array makes the array size -1 and throws
     * NegativeArraySizeException.
     */
    public String anllookup(Object[] params) throws ServiceException {
        String[] nummern = new String[params.length - 1];
        for(int n = 0; n<params.length-1; n++)
            nummern[n] = params[n].toString();

        Map<String,String> tmpList = anlbu(nummern);

        return tmpList.getOrDefault(params[params.length-1],"");
    }

    /**
     * Always throws, whatever the arguments.
     */
    public String translate(Object[] params) {
        throw new RuntimeException("Funktion \"translate\" ist nicht implementiert.");
    }

    /**
     * Up to six arguments are trimmed and upper-cased, missing ones become null and any beyond the
     * sixth are ignored. For example (" kat ","a") gives kateg "KAT", key1 "A" and the cache key
     * "lookup|KAT|A|null|null|null|null".
     */
    public String lookup(Object[] params) {
        if(user == null || buckr == null)
            throw new RuntimeException("Funktion \"lookup\" nicht verfügbar.");

        int parcount = params.length;
        String[] paramArr = new String[parcount];

        for(int n = 0; n<params.length; n++)
            paramArr[n] = params[n].toString();

        String kateg = parcount>=1 ? paramArr[0].trim().toUpperCase() : null;
        String key1 = parcount>=2 ? paramArr[1].trim().toUpperCase() : null;
        String key2 = parcount>=3 ? paramArr[2].trim().toUpperCase() : null;
        String key3 = parcount>=4 ? paramArr[3].trim().toUpperCase() : null;
        String key4 = parcount>=5 ? paramArr[4].trim().toUpperCase() : null;
        String key5 = parcount>=6 ? paramArr[5].trim().toUpperCase() : null;

        String cacheKey = "lookup|" + kateg + "|" + key1 + "|" + key2 + "|" + key3 + "|" + key4 + "|" + key5;

        Object tmpObj = cache.get(cacheKey);
        // A null service result is stored, but it fails this instanceof check, so the service is
        // asked again on each such call.
        if(tmpObj instanceof String)
            return (String) tmpObj;

        // TabellenService mit den übergebenen Parametern aufrufen
        String ret = serviceProvider.getTabellenService().getTabellenValue(user, buckr,
                kateg, key1, key2, key3, key4, key5);

        // In den internen String-Cache schreiben
        cache.put(cacheKey, ret);

        return ret;
    }

    /**
     * An optional leading BigDecimal selects the mode and shifts the remaining arguments by one.
     * For example (1,"kat","x") gives mode 1, kateg "KAT", key1 "X" and key2 null, so the result
     * is keyed by each row's key3.
     */
    public Map<String,String> tab(Object[] params) {
        if(user == null || buckr == null)
            throw new RuntimeException("Funktion \"tab\" nicht verfügbar.");

        // checking parameters
        int offset = 0;
        int mode = 0;
        // Reading params[0] throws ArrayIndexOutOfBoundsException when no arguments are given.
        if(params[0] instanceof BigDecimal) {
            mode = ((BigDecimal) params[0]).intValue();
            offset = 1;
        }

        int parcount = params.length - offset;
        String[] paramArr = new String[parcount];

        for(int n = offset; n<params.length; n++)
            paramArr[n-offset] = params[n].toString();

        String kateg = parcount>=1 ? paramArr[0].trim().toUpperCase() : null;
        String key1 = parcount>=2 ? paramArr[1].trim().toUpperCase() : null;
        String key2 = parcount>=3 ? paramArr[2].trim().toUpperCase() : null;
        String key3 = parcount>=4 ? paramArr[3].trim().toUpperCase() : null;
        String key4 = parcount>=5 ? paramArr[4].trim().toUpperCase() : null;


        // offset is part of the key, so a call with an explicit mode 0 and one without a mode are
        // cached separately although they produce the same map.
        String cacheKey = "tab|" + mode + "|" + offset + "|" + kateg + "|" + key1 + "|" + key2 + "|" + key3 + "|" + key4;
        Object tmpObj = cache.get(cacheKey);
        if(tmpObj instanceof Map)
            return (Map<String, String>) tmpObj;

        // Ergebnisliste anlegen
        Map<String,String> ret = new TreeMap<>();

        // TabellenService mit den übergebenen Parametern aufrufen
        List<Tabelle> result = serviceProvider.getTabellenService().getTabellen(user, buckr, kateg, key1, key2, key3, key4);

        // Ergebnisliste erzeugen
        if(result != null) {
            // The map key is the column after the last key supplied (key1 null → key2, …, all four
            // set → key6). Rows whose key column is empty are skipped, and a later row with the
            // same key overwrites an earlier one.
            for (Tabelle item : result) {
                if (key1 == null) // key2 im resultSet eintragen
                {
                    if (!item.getKey2().isEmpty())
                        ret.put(item.getKey2(), item.getDaten());
                } else if (key2 == null) // key3 im resultSet eintragen
                {
                    if (!item.getKey3().isEmpty())
                        ret.put(item.getKey3(), item.getDaten());
                } else if (key3 == null) // key4 im resultSet eintragen
                {
                    if (!item.getKey4().isEmpty())
                        ret.put(item.getKey4(), item.getDaten());
                } else if (key4 == null) // key5 im resultSet eintragen
                {
                    if (!item.getKey5().isEmpty())
                        ret.put(item.getKey5(), item.getDaten());
                } else // key6 im resultSet eintragen
                {
                    if (!item.getKey6().isEmpty())
                        ret.put(item.getKey6(), item.getDaten());
                }
            }
        }

        // Optionen prüfen
        //  mode 1 = Leerzeile wird nur eingefügt, wenn mehr als ein Eintrag vorhanden ist.
        //  sonst  = Leerzeile wird immer eingefügt
        if(mode == 0)
            ret.put(" ", null);
        else if(mode == 1) {
            if(ret.size() > 1)
                ret.put(" ", null);
        }
        else
            ret.put(" ", null);

        // In den internen Objekt-Cache schreiben
        cache.put(cacheKey, ret);

        return ret;
    }

    /**
     * Exactly one String argument names the description to fetch from the current inventory; the
     * cast throws ClassCastException for other types.
     */
    public String bez(Object[] params) throws Exception {
        if(user == null || buckr == null || inv == null)
            throw new RuntimeException("Funktion \"bez\" nicht verfügbar.");

        // Parameter prüfen
        if(params.length != 1)
            throw new Exception("Falsche Anzahl von Parametern.");
        String bezeichnung = ((String)params[0]).trim();

        // BEZ(TYP)
        if(bezeichnung.equalsIgnoreCase("typ")) {
            // A null field is treated like a blank one, and in either case "" is returned without
            // a service call.
            if(((String) Optional.ofNullable(inv.getHaupttyp()).orElse("")).isBlank())
                return "";

            HauptTyp haupttyp = serviceProvider.getTypService().getHaupttyp(user, buckr, inv.getHaupttyp());
            if (haupttyp != null)
                return haupttyp.getBezeichnung();
            else
                return "";
        }

        // BEZ(UTYP)
        if(bezeichnung.equalsIgnoreCase("utyp")) {
            // Like every branch below, this needs each level of its key hierarchy to be filled, so
            // a sub-type needs the main type as well and standort3 needs standort1 and standort2.
            if(((String) Optional.ofNullable(inv.getHaupttyp()).orElse("")).isBlank() ||
               ((String) Optional.ofNullable(inv.getUntertyp()).orElse("")).isBlank())
                return "";

            UnterTyp untertyp = serviceProvider.getTypService().getUntertyp(user, buckr, inv.getHaupttyp(), inv.getUntertyp());
            if (untertyp != null)
                return untertyp.getBezeichnung();
            else
                return "";
        }

        // BEZ(GEB)
        if(bezeichnung.equalsIgnoreCase("geb") || bezeichnung.equalsIgnoreCase("standort1")) {
            if (((String) Optional.ofNullable(inv.getStandort1()).orElse("")).isBlank())
                return "";

            Standort1 geb = serviceProvider.getStandortService().getStandort1(user, buckr, inv.getStandort1());

            if (geb != null)
                return geb.getBezeichnung();
            else
                return "";
        }

        // BEZ(ETA)
        if(bezeichnung.equalsIgnoreCase("eta") || bezeichnung.equalsIgnoreCase("standort2")) {
            if(((String) Optional.ofNullable(inv.getStandort1()).orElse("")).isBlank() ||
                    ((String) Optional.ofNullable(inv.getStandort2()).orElse("")).isBlank())
                return "";

            Standort2 eta = serviceProvider.getStandortService().getStandort2(user, buckr, inv.getStandort1(), inv.getStandort2());

            if(eta != null)
                return eta.getBezeichnung();
            else
                return "";
        }

        // BEZ(RAU)
        if(bezeichnung.equalsIgnoreCase("rau") || bezeichnung.equalsIgnoreCase("standort3")) {
            if(((String) Optional.ofNullable(inv.getStandort1()).orElse("")).isBlank() ||
                    ((String) Optional.ofNullable(inv.getStandort2()).orElse("")).isBlank() ||
                    ((String) Optional.ofNullable(inv.getStandort3()).orElse("")).isBlank())
                return "";

            Standort3 rau = serviceProvider.getStandortService().getStandort3(user, buckr, inv.getStandort1(), inv.getStandort2(), inv.getStandort3());

            if(rau != null)
                return rau.getBezeichnung();
            else
                return "";
        }

        // BEZ(ORGEINH)
        if(bezeichnung.equalsIgnoreCase("orgeinh")) {
            if(((String) Optional.ofNullable(inv.getOrgeinheit()).orElse("")).isBlank())
                return "";

            OrgEinheit orgeinheit = serviceProvider.getOrgEinheitService().getOrgeinheit(user, buckr, inv.getOrgeinheit());

            if(orgeinheit != null)
                return orgeinheit.getBezeichnung();
            else
                return "";
        }

        // BEZ(UEINH)
        if(bezeichnung.equalsIgnoreCase("ueinh")) {
            if(((String) Optional.ofNullable(inv.getOrgeinheit()).orElse("")).isBlank() ||
                    ((String) Optional.ofNullable(inv.getBereich()).orElse("")).isBlank())
                return "";

            Bereich ueinh = serviceProvider.getOrgEinheitService().getBereich(user, buckr, inv.getOrgeinheit(),inv.getBereich());
            if(ueinh != null)
                return ueinh.getBezeichnung();
            else
                return "";
        }

         // BEZ(EINHEIT)
        if(bezeichnung.equalsIgnoreCase("einheit")) {
            if(((String) Optional.ofNullable(inv.getEinheit()).orElse("")).isBlank())
                return "";

            MengenEinheit mengeneinheit = serviceProvider.getMengenEinheitService().getMengeneinheit(user, buckr, inv.getEinheit());

            if(mengeneinheit != null)
                return mengeneinheit.getBezeichnung();
            else
                return "";
        }

        // Only a blank name returns ""; any other unrecognised name throws.
        if (bezeichnung.length() > 0) {
            throw new Exception("Bezeichnung " + bezeichnung + " unbekannt.");
        }
        else
            return "";
    }

    /**
     * Takes up to three String arguments: the Buchungskreis key (default: the current one), an own
     * number and a from-number, both defaulting to "". Non-String arguments throw
     * ClassCastException.
     */
    public Map<String, String> invgut(Object[] params) throws Exception {
        if(user == null || buckr == null)
            throw new RuntimeException("Funktion \"invgut\" nicht verfügbar.");

        // Parameter prüfen
        if(params.length>3)
            throw new Exception("Falsche Anzahl von Parametern.");

        String buckrKey = params.length > 0 ? (String) params[0] : buckr.getBuckr();
        buckrKey = buckrKey.trim();
        String nummerOwn = params.length > 1 ? (String) params[1] : "";
        nummerOwn = nummerOwn.trim();
        String nummerFrom = params.length > 2 ? (String) params[2] : "";
        nummerFrom = nummerFrom.trim();

        // The mandant is part of the key because buckrKey alone does not identify the
        // Buchungskreis.
        String cacheKey = "invgut|" + buckr.getMandant() + "|" + buckrKey + "|" + nummerOwn + "|" + nummerFrom;

        Object tmpObj = cache.get(cacheKey);
        if(tmpObj instanceof Map)
            return (Map) tmpObj;

        Buchungskreis tmpBuckr = buckr;
        // A different key loads another Buchungskreis of the same mandant; the current buckr is
        // left unchanged.
        if(!buckrKey.equals(buckr.getBuckr()))
            tmpBuckr = serviceProvider.getMandantenService().getBuchungskreis(user, buckr.getMandant(), buckrKey);

        // Ergebnisliste anlegen
        Map<String,String> ret = new TreeMap<>();

        // leeres item
        ret.put(" ", null);

        // die Items finden
        ret.putAll(serviceProvider.getInventarService().getInventarNumBezList(user, tmpBuckr, nummerOwn, nummerFrom));

        // In den internen Cache schreiben
        cache.put(cacheKey, ret);

        return ret;
    }


    /**
     * Both arguments are passed unchanged to the service as from and to dates. The inventory
     * number is part of the cache key so that results for different records stay apart.
     */
    public BigDecimal bewegsum(Object[] params) throws Exception {
        if(user == null || buckr == null || inv == null)
            throw new RuntimeException("Funktion \"bewegsum\" nicht verfügbar.");

        // Parameter prüfen
        if(params.length != 2)
            throw new Exception("Falsche Anzahl von Parametern.");

        String fromDate = (String)params[0];
        String toDate = (String)params[1];

        String cacheKey = "getBewegSum|" + buckr.getMandant() + "|" + buckr.getBuckr() + "|" + inv.getNummer() + "|" + fromDate + "|" + toDate;

        Object tmpObj = cache.get(cacheKey);
        // A null result is stored but never matches this check, so it is fetched again on each
        // call.
        if(tmpObj instanceof BigDecimal)
            return (BigDecimal) tmpObj;

        BigDecimal ret = serviceProvider.getInventarService().getBewegSum(user, inv, fromDate, toDate);

        // In den internen Cache schreiben
        cache.put(cacheKey, ret);

        return ret;
    }

    /**
     * The to-date is optional; without it null is passed to the service and "null" becomes part of
     * the cache key. The error message names the function "bewegcount".
     */
    public Integer beweganzahl(Object[] params) throws Exception {
        if(user == null || buckr == null || inv == null)
            throw new RuntimeException("Funktion \"bewegcount\" nicht verfügbar.");

        // Parameter prüfen
        if(params.length<1 || params.length >2)
            throw new Exception("Falsche Anzahl von Parametern.");

        String fromDate = (String)params[0];
        String toDate;
        if(params.length>1)
            toDate = (String)params[1];
        else
            toDate = null;

        String cacheKey = "getBewegCount|" + buckr.getMandant() + "|" + buckr.getBuckr() + "|" + inv.getNummer() + "|" + fromDate + "|" + toDate;

        Object tmpObj = cache.get(cacheKey);
        if(tmpObj instanceof Integer)
            return (Integer) tmpObj;

        Integer ret = serviceProvider.getInventarService().getBewegCount(user, inv, fromDate, toDate);

        // In den internen Cache schreiben
        cache.put(cacheKey, ret);

        return ret;
    }

    public String randomtext(Object[] params) throws Exception {
        // Parameter prüfen
        if(params.length != 2)
            throw new Exception("Falsche Anzahl von Parametern.");
        // The first argument is not read. The length is parsed from the second argument's text, so
        // a value such as "5.0" throws NumberFormatException, and a negative length makes limit
        // throw IllegalArgumentException.
        int l = Integer.valueOf(params[1].toString());

        // nur Ziffern, Groß- und Kleinbuchstaben
        SecureRandom sRand = new SecureRandom();
        // Draws code points from 48 to 122 and keeps only 48–57, 65–90 and 97–122, which are
        // digits, upper-case and lower-case letters. For example 58 fails the first clause (it is
        // neither ≤57 nor ≥65) and 91 fails the second, so both are dropped.
        StringBuilder sb = sRand.ints(48, 123)
                .filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
                .limit(l)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append);

        return sb.toString();
    }
}
