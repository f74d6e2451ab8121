/*
 * Provides named functions that take their arguments as an Object[] and resolve table lookups,
 * descriptions, inventory lists and movement totals for one Buchungskreis and one DtaInv record.
 * Every constructor except the two-argument one, and both setters, route through setInv; it clears
 * the shared result cache and loads the Buchungskreis whose Mandant and key match the inventory's
 * key. The functions then read user, buckr and inv, throw a RuntimeException when the context they
 * need is missing, and store service results in the cache under keys built from the function name
 * and its arguments.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandantPKey;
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
import de.ixnovo.Kai.shared.exception.AnlbuException;
import de.ixnovo.spring.PojoHelper;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FormelFunctions {

    /**
     * Holds results of several types under keys prefixed with the function name; each function
     * accepts a hit only if the value has its own return type, so a cached null is never served
     * and the service is asked again. setInv clears it so that results for an earlier inventory or
     * Buchungskreis are not reused.
     */
    private Map<String, Object> cache = new HashMap<>();
    private final ServiceProvider serviceProvider;
    private final User user;
    /**
     * Set by setInv from the inventory's key, or kept when it already matches; reset to null when
     * inv is null or loading fails.
     */
    private Buchungskreis buckr;
    private DtaInv inv;

    /**
     * Leaves buckr and inv null, so lookup, tab, bez, invgut, bewegsum and beweganzahl throw until
     * setManHH, setBuckr or setInv is called; anlbu, anlbusorted, anllookup, translate and
     * randomtext need no context.
     */
    public FormelFunctions(ServiceProvider serviceProvider, User user) {
        this.serviceProvider = serviceProvider;
        this.user = user;
    }

    public FormelFunctions(ServiceProvider serviceProvider, User user, DtaInv inv) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        buckr = null;
        setInv(inv);
    }

    /**
     * Builds an otherwise empty DtaInv that carries only the Mandant and Buchungskreis key, so
     * that setInv can load the matching Buchungskreis.
     */
    public FormelFunctions(ServiceProvider serviceProvider, User user, DtaMandantPKey manHH) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        buckr = null;
        inv = new DtaInv();
        inv.pKey.manHH.copyFrom(manHH);
        setInv(inv);
    }

    /**
     * Storing buckr before setInv lets it be kept without a service call when its Mandant and key
     * equal the values just written into the new inventory key.
     */
    public FormelFunctions(ServiceProvider serviceProvider, User user, Buchungskreis buckr) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        inv = new DtaInv();
        inv.pKey.manHH.mandant.fromExternalString(buckr.getMandant());
        inv.pKey.manHH.haushalt.fromExternalString(buckr.getBuckr());
        setInv(inv);
    }

    /**
     * Overwrites the key fields of the caller's inventory in place with the values of buckr; if
     * inv is null, setInv(null) also clears the buckr passed here.
     */
    public FormelFunctions(ServiceProvider serviceProvider, User user, Buchungskreis buckr, DtaInv inv) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.inv = inv;
        if(this.inv != null) {
            this.inv.pKey.manHH.mandant.fromExternalString(buckr.getMandant());
            this.inv.pKey.manHH.haushalt.fromExternalString(buckr.getBuckr());
        }
        setInv(inv);
    }

    /**
     * Replaces the current inventory with a key-only DtaInv, so inventory fields read by bez and
     * the nummer read by the movement functions come from an empty record.
     */
    public FormelFunctions setManHH(DtaMandantPKey manhh) {
        inv = new DtaInv();
        inv.pKey.manHH.copyFrom(manhh);
        setInv(inv);
        return this;
    }

    /**
     * Does not assign the given object to this.buckr; setInv keeps the current one if its keys
     * match, otherwise it loads a fresh one from the service.
     */
    public FormelFunctions setBuckr(Buchungskreis buckr) {
        inv = new DtaInv();
        inv.pKey.manHH.mandant.fromExternalString(buckr.getMandant());
        inv.pKey.manHH.haushalt.fromExternalString(buckr.getBuckr());
        setInv(inv);
        return this;
    }

    /**
     * Central point for changing context; all constructors except the first and both setters call
     * it, and it clears the cache before anything else.
     */
    public FormelFunctions setInv(DtaInv inv) {
        cache.clear();
        if(inv == null) {
            this.inv = null;
            this.buckr = null;
            return this;
        }
        this.inv = inv;
        // The inventory side is trimmed and the buckr side is not, so a buckr whose Mandant or key
        // carries padding never matches and is reloaded each time.
        if(buckr == null || !buckr.getMandant().equals(inv.pKey.manHH.getMandant().trim()) || !buckr.getBuckr().equals(inv.pKey.manHH.getBucKr().trim())) {
            try {
                // The service result is passed through PojoHelper.createPojoClone before it is
                // stored.
                buckr = (Buchungskreis) PojoHelper.createPojoClone(serviceProvider.getMandantenService().getBuchungskreis(user, inv.pKey.manHH.getMandant().trim(), inv.pKey.manHH.getBucKr().trim()));
            } catch (Exception e) {
                // Clearing buckr before rethrowing keeps a Buchungskreis for the previous key from
                // staying paired with the new inv; any checked failure surfaces as an unchecked
                // RuntimeException from constructors and setters.
                buckr = null;
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    public User getUser() {
        return user;
    }

    public DtaInv getInv() {
        return inv;
    }

    public Map<String, String> anlbu(Object[] params) throws AnlbuException {
        return AnlBuProxy.getInstance().getAnlCombo(params, false);
    }

    public Map<String, String> anlbusorted(Object[] params) throws AnlbuException {
        return AnlBuProxy.getInstance().getAnlCombo(params, true);
    }

    /**
     * Joins every argument but the last with a trailing ";" and passes the last, trimmed,
     * separately: ["A","B"," x "] gives "A;B;" and "x". At least one argument is required, since
     * the last index is read unconditionally.
     */
    public String anllookup(Object[] params) throws AnlbuException {
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<params.length-1; i++) {
            sb.append(params[i].toString());
            sb.append(";");
        }
        return AnlBuProxy.getInstance().getAnlLookup(sb.toString(), params[params.length-1].toString().trim());
    }

    public String translate(Object[] params) throws AnlbuException {
        return AnlBuProxy.getInstance().getTranslatedValue(params);
    }

    /**
     * Uses up to six arguments as trimmed, upper-cased keys; arguments beyond six are ignored and
     * missing ones stay null.
     */
    public String lookup(Object[] params) {
        if(user == null || buckr == null) {
            throw new RuntimeException("Funktion \"lookup\" nicht verfügbar.");
        }

        String[] asStr = new String[params.length];
        for(int a=0; a<params.length; a++) {
            asStr[a] = params[a].toString();
        }

        String key1 = null;
        if(asStr.length >= 1) {
            key1 = asStr[0].trim().toUpperCase();
        }
        String key2 = null;
        if(asStr.length >= 2) {
            key2 = asStr[1].trim().toUpperCase();
        }
        String key3 = null;
        if(asStr.length >= 3) {
            key3 = asStr[2].trim().toUpperCase();
        }
        String key4 = null;
        if(asStr.length >= 4) {
            key4 = asStr[3].trim().toUpperCase();
        }
        String key5 = null;
        if(asStr.length >= 5) {
            key5 = asStr[4].trim().toUpperCase();
        }
        String key6 = null;
        if(asStr.length >= 6) {
            key6 = asStr[5].trim().toUpperCase();
        }

        // Missing keys appear as "null" in the key, e.g. lookup(" a","b") caches under
        // "lookup|A|B|null|null|null|null", so differently padded or cased arguments share one
        // entry.
        String cacheKey = "lookup|" + key1 + "|" + key2 + "|" + key3 + "|" + key4 + "|" + key5 + "|" + key6;
        Object objHlp = cache.get(cacheKey);
        if(objHlp instanceof String) {
            return (String) objHlp;
        }

        String value = serviceProvider.getTabellenService().getTabellenValue(user, buckr, key1, key2, key3, key4, key5, key6);
        cache.put(cacheKey, value);
        return value;
    }

    /**
     * A leading BigDecimal is taken as a type flag and skipped when building keys; up to five keys
     * follow, and the result maps the next key level below the last supplied key to its data,
     * sorted by TreeMap.
     */
    public Map<String,String> tab(Object[] params) {
        if(user == null || buckr == null) {
            throw new RuntimeException("Funktion \"tab\" nicht verfügbar.");
        }

        int type = 0;
        int offs = 0;
        if(params[0] instanceof BigDecimal) {
            type = ((BigDecimal) params[0]).intValue();
            offs=1;
        }
        String[] asStr = new String[params.length-offs];
        for(int a=offs; a<params.length; a++) {
            asStr[a-offs] = params[a].toString();
        }

        String key1 = null;
        if(asStr.length >= 1) {
            key1 = asStr[0].trim().toUpperCase();
        }
        String key2 = null;
        if(asStr.length >= 2) {
            key2 = asStr[1].trim().toUpperCase();
        }
        String key3 = null;
        if(asStr.length >= 3) {
            key3 = asStr[2].trim().toUpperCase();
        }
        String key4 = null;
        if(asStr.length >= 4) {
            key4 = asStr[3].trim().toUpperCase();
        }
        String key5 = null;
        if(asStr.length >= 5) {
            key5 = asStr[4].trim().toUpperCase();
        }

        // offs is part of the key, so tab(0,"X") and tab("X") are cached separately although both
        // end with type 0.
        String cacheKey = "tab|" + type + "|" + offs + "|" + key1 + "|" + key2 + "|" + key3 + "|" + key4 + "|" + key5;
        Object objHlp = cache.get(cacheKey);
        if(objHlp instanceof Map) {
            // A hit returns the same map instance that was cached, so changes a caller makes to it
            // persist for later calls with the same key.
            return (Map<String, String>) objHlp;
        }

        Map<String,String> result = new TreeMap<>();
        List<Tabelle> tables = serviceProvider.getTabellenService().getTabellen(user, buckr, key1, key2, key3, key4, key5);
        if(tables != null) {
            for(Tabelle table : tables) {
                // With only key1 given the entries are keyed by key2, with key1 and key2 by key3,
                // and so on; when all five keys are given the entries are keyed by key6. Rows
                // whose key at that level is empty are skipped.
                if(key2 == null) {
                    if(!table.getKey2().isEmpty()) {
                        result.put(table.getKey2(), table.getDaten());
                    }
                }
                else {
                    if(key3 == null) {
                        if(!table.getKey3().isEmpty()) {
                            result.put(table.getKey3(), table.getDaten());
                        }
                    }
                    else {
                        if(key4 == null) {
                            if (!table.getKey4().isEmpty()) {
                                result.put(table.getKey4(), table.getDaten());
                            }
                        }
                        else {
                            if(key5 == null) {
                                if (!table.getKey5().isEmpty()) {
                                    result.put(table.getKey5(), table.getDaten());
                                }
                            }
                            else {
                                if (!table.getKey6().isEmpty()) {
                                    result.put(table.getKey6(), table.getDaten());
                                }
                            }
                        }
                    }
                }
            }
        }
        // A " " entry with null data is added for every type except 1; for type 1 it is added only
        // when more than one real entry exists, e.g. a single row yields a one-entry map with no
        // blank. The space sorts before digits and letters in the TreeMap.
        if(type == 0) {
            result.put(" ", null);
        }
        else {
            if(type == 1) {
                if(result.size()>1) {
                    result.put(" ", null);
                }
            }
            else {
                result.put(" ", null);
            }
        }
        cache.put(cacheKey, result);
        return result;
    }

    /**
     * Returns the description of one of the inventory's coded fields, chosen by a single
     * case-insensitive selector; results are not cached, so each call queries its service.
     */
    public String bez(Object[] params) throws Exception {
        if(user == null || buckr == null || inv == null) {
            throw new RuntimeException("Funktion \"bez\" nicht verfügbar.");
        }

        if(params.length != 1) {
            throw new Exception("Falsche Anzahl von Parametern.");
        }

        // The cast requires a String argument; any other type raises ClassCastException.
        String what = ((String) params[0]).trim();

        if(what.equalsIgnoreCase("typ")) {
            String hKey = inv.data.hauptTyp.toString().trim();
            if(!hKey.isEmpty()) {
                HauptTyp haupttyp = serviceProvider.getTypService().getHaupttyp(user, buckr, hKey);
                if(haupttyp != null) {
                    return haupttyp.getBezeichnung();
                }
            }
        }
        else if(what.equalsIgnoreCase("utyp")) {
            String hKey = inv.data.hauptTyp.toString().trim();
            String uKey = inv.data.unterTyp.toString().trim();
            if(!hKey.isEmpty() && !uKey.isEmpty()) {
                UnterTyp unterTyp = serviceProvider.getTypService().getUntertyp(user, buckr, hKey, uKey);
                if(unterTyp != null) {
                    return unterTyp.getBezeichnung();
                }
            }
        }
        else if(what.equalsIgnoreCase("geb") || what.equalsIgnoreCase("standort1")) {
            String s1Key = inv.data.gebaeude.toString().trim();
            if(!s1Key.isEmpty()) {
                Standort1 standort1 = serviceProvider.getStandortService().getStandort1(user, buckr, s1Key);
                if(standort1 != null) {
                    return standort1.getBezeichnung();
                }
            }
        }
        else if(what.equalsIgnoreCase("eta") || what.equalsIgnoreCase("standort2")) {
            String s1Key = inv.data.gebaeude.toString().trim();
            String s2Key = inv.data.etage.toString().trim();
            if(!s1Key.isEmpty() && !s2Key.isEmpty()) {
                Standort2 standort2 = serviceProvider.getStandortService().getStandort2(user, buckr, s1Key, s2Key);
                if(standort2 != null) {
                    return standort2.getBezeichnung();
                }
            }
        }
        else if(what.equalsIgnoreCase("rau") || what.equalsIgnoreCase("standort3")) {
            String s1Key = inv.data.gebaeude.toString().trim();
            String s2Key = inv.data.etage.toString().trim();
            String s3Key = inv.data.raum.toString().trim();
            if(!s1Key.isEmpty() && !s2Key.isEmpty() && !s3Key.isEmpty()) {
                Standort3 standort3 = serviceProvider.getStandortService().getStandort3(user, buckr, s1Key, s2Key, s3Key);
                if(standort3 != null) {
                    return standort3.getBezeichnung();
                }
            }
        }
        else if(what.equalsIgnoreCase("orgeinh")) {
            String hKey = inv.data.orgEinheit.toString().trim();
            if(!hKey.isEmpty()) {
                OrgEinheit orgEinheit = serviceProvider.getOrgEinheitService().getOrgeinheit(user, buckr, hKey);
                if(orgEinheit != null) {
                    return orgEinheit.getBezeichnung();
                }
            }
        }
        else if(what.equalsIgnoreCase("ueinh")) {
            String oKey = inv.data.orgEinheit.toString().trim();
            String bKey = inv.data.bereich.toString().trim();
            if(!oKey.isEmpty() && !bKey.isEmpty()) {
                Bereich bereich = serviceProvider.getOrgEinheitService().getBereich(user, buckr, oKey, bKey);
                if(bereich != null) {
                    return bereich.getBezeichnung();
                }
            }
        }
        else if(what.equalsIgnoreCase("einheit")) {
            String bereich = inv.data.einheit.toString().trim();
            if(!bereich.isEmpty()) {
                MengenEinheit mengenEinheit = serviceProvider.getMengenEinheitService().getMengeneinheit(user, buckr, bereich);
                if(mengenEinheit != null) {
                    return mengenEinheit.getBezeichnung();
                }
            }
        }
        else if(what.length()>0) {
            throw new Exception("Bezeichnung " + what + " unbekannt.");
        }
        // Also reached when a needed code is blank or the service returns null.
        return "";
    }

    /**
     * Takes up to three arguments: a Buchungskreis key defaulting to the current one, and two
     * filter strings defaulting to "", passed to the inventory service.
     */
    public Map<String, String> invgut(Object[] params) throws Exception {
        if(user == null || buckr == null) {
            throw new RuntimeException("Funktion \"invgut\" nicht verfügbar.");
        }

        if(params.length > 3) {
            throw new Exception("Falsche Anzahl von Parametern.");
        }

        String bKeyNeu = (params.length > 0) ? ((String) params[0]).trim() : buckr.getBuckr().trim();
        String right = (params.length > 1) ? ((String) params[1]).trim() : "";
        String rechte = (params.length > 2) ? ((String) params[2]).trim() : "";

        String cacheKey = "invgut|"+buckr.getMandant()+"|"+bKeyNeu+"|"+right+"|"+rechte;
        Object objHlp = cache.get(cacheKey);
        if (objHlp instanceof Map) {
            return (Map<String, String>) objHlp;
        }

        // The current buckr is reused only if the trimmed argument equals its key exactly;
        // otherwise the Buchungskreis is loaded under the same Mandant.
        Buchungskreis buchungskreis = bKeyNeu.equals(buckr.getBuckr())
                ? buckr
                : serviceProvider.getMandantenService().getBuchungskreis(user, buckr.getMandant(), bKeyNeu);

        Map<String, String> result = new TreeMap<>();
        // The blank entry is added before the service list, so a service entry with key " " would
        // replace it.
        result.put(" ", null);
        result.putAll(serviceProvider.getInventarService().getInventarNumBezList(user, buchungskreis, right, rechte));
        cache.put(cacheKey, result);
        return result;
    }

    public BigDecimal bewegsum(Object[] params) throws Exception {
        if(user == null || buckr == null || inv == null) {
            throw new RuntimeException("Funktion \"bewegsum\" nicht verfügbar.");
        }

        if(params.length != 2) {
            throw new Exception("Falsche Anzahl von Parametern.");
        }

        String k1 = (String) params[0];
        String k2 = (String) params[1];

        // The inventory number is part of the key, although setInv already clears the cache
        // whenever inv changes.
        String cacheKey = "getBewegSum|"+buckr.getMandant()+"|"+buckr.getBuckr()+"|"+inv.pKey.nummer.toString().trim()+
                "|"+k1+"|"+k2;

        Object objHlp = cache.get(cacheKey);
        if(objHlp instanceof BigDecimal) {
            return (BigDecimal) objHlp;
        }

        // The DtaInv is converted to an Inventar on every cache miss, because the inventory
        // service works on that type.
        Inventar inventar = (Inventar) PojoConverter.convertToPojo(inv, new Inventar());
        BigDecimal result = serviceProvider.getInventarService().getBewegSum(user, inventar, k1, k2);
        cache.put(cacheKey, result);
        return result;
    }

    public Integer beweganzahl(Object[] params) throws Exception {
        if(user == null || buckr == null || inv == null) {
            // The message names the function "bewegcount", not the method name beweganzahl.
            throw new RuntimeException("Funktion \"bewegcount\" nicht verfügbar.");
        }

        if(params.length < 1 || params.length > 2) {
            throw new Exception("Falsche Anzahl von Parametern.");
        }

        String k1 = (String) params[0];
        // With one argument k2 stays null and the cache key ends in "|null".
        String k2 = params.length>1 ? (String) params[1] : null;

        String cacheKey = "getBewegCount|"+buckr.getMandant()+"|"+buckr.getBuckr()+"|"+inv.pKey.nummer.toString().trim()+
                "|"+k1+"|"+k2;

        Object objHlp = cache.get(cacheKey);
        if(objHlp instanceof Integer) {
            return (Integer) objHlp;
        }

        Inventar inventar = (Inventar) PojoConverter.convertToPojo(inv, new Inventar());
        Integer result = serviceProvider.getInventarService().getBewegCount(user, inventar, k1, k2);
        cache.put(cacheKey, result);
        return result;
    }

    /**
     * Only the second argument is used, as the length; the first is checked for presence but
     * otherwise ignored. The result is not cached, so each call yields a new string.
     */
    public String randomtext(Object[] params) throws Exception {
        if(params.length != 2) {
            throw new Exception("Falsche Anzahl von Parametern.");
        }
        // Parsed from the argument's text, so a BigDecimal 5 works while "5.0" throws
        // NumberFormatException; a negative length makes limit throw IllegalArgumentException.
        int targetStringLength = Integer.valueOf(params[1].toString());
        int leftLimit = 48; // numeral '0'
        int rightLimit = 122; // letter 'z'
        SecureRandom random = new SecureRandom();

        // Draws code points from 48 to 122 and drops 58–64 and 91–96, leaving only the digits,
        // upper-case and lower-case letters; the stream is unbounded until limit cuts it at the
        // requested length.
        return random.ints(leftLimit, rightLimit + 1)
                .filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
                .limit(targetStringLength)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
    }
}
