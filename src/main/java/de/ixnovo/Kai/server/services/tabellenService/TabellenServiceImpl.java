/*
 * Reads and writes Tabelle rows: reads come from SQL queries, and writes are sent as TABPUT put
 * messages through anfragen3. Every read method is cached in the TABELLEN cache, keyed on all of
 * its arguments, including user. Save and delete evict that whole cache, so no cached read
 * outlives a write made through this class. getTabellenValue builds on getTabellen, which filters
 * the full list from getAllTabellen. Both make their inner call through serviceProvider rather
 * than directly on this object.
 */
package de.ixnovo.Kai.server.services.tabellenService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Each Cacheable with empty parentheses takes its cache name from here.
 */
@CacheConfig(cacheNames = "TABELLEN")
@Primary
@Service
public class TabellenServiceImpl extends AbstractKaiServiceImpl implements TabellenService {

    @Override
    @Cacheable()
    public Tabelle getTabelleById(User user, Long id) {
        return getPojoById(id, Tabelle.class);
    }

    @Override
    @Cacheable()
    public Tabelle getTabelle(User user, Tabelle request) {
        // The search key name covers mandant, buckr and key1 to key6.
        return SQLHelper.selectSearchKey(getSql(), request, "SKEY_MANDANT_BUCKR_KEY1_KEY2_KEY3_KEY4_KEY5_KEY6");
    }

    @Override
    @WebCacheMethod
    @Cacheable()
    public List<Tabelle> getAllTabellen(User user, @WebCacheParam Buchungskreis buckr, boolean mitNichtGruppenspezifischen) {
        return getAllPojos(buckr, Tabelle.class, mitNichtGruppenspezifischen);
    }

    @Override
    @Cacheable()
    public List<Tabelle> getTabellen(User user, Buchungskreis buckr, String key1, String key2, String key3, String key4, String key5) {
        // Starts from all rows, including the non-group-specific ones, and keeps only rows whose
        // key1 equals key1, so a null key1 yields an empty list.
        return serviceProvider.getTabellenService().getAllTabellen(user, buckr, true)
                .stream()
                .filter(x -> key1!=null && key1.equals(x.getKey1()))
                .filter(x -> {
                    if (key2==null) {
                        return x.getKey3()==null || x.getKey3().isEmpty();
                    } else {
                        if (key2.equals(x.getKey2())) {
                            if (key3==null) {
                                return x.getKey4()==null || x.getKey4().isEmpty();
                            } else {
                                if (key3.equals(x.getKey3())) {
                                    if (key4==null) {
                                        return x.getKey5()==null || x.getKey5().isEmpty();
                                    } else {
                                        if (key4.equals(x.getKey4())) {
                                            if (key5==null) {
                                                return x.getKey6()==null || x.getKey6().isEmpty();
                                            } else {
                                                // With key2 to key5 all given, key6 is not checked
                                                // here, so rows that differ only in key6 all pass.
                                                return key5.equals(x.getKey5());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached when a supplied key does not equal the row's key.
                    return false;
                })
                .collect(Collectors.toList());
    }

    @Override
    @Cacheable()
    public String getTabellenValue(User user, final Buchungskreis buckr, final String key1, final String key2, final String key3, final String key4, final String key5, final String key6) {
        // key1 to key5 narrow the candidates; key6 is applied only in the loop below.
        List<Tabelle> rows = serviceProvider.getTabellenService().getTabellen(user, buckr, key1, key2, key3, key4, key5);
        if (rows != null) {
            // Returns the daten of the first row that passes, with the tests tried in key order.
            // E.g. key1="A", key2="B", key3=null accepts any row with a non-empty key2, such as
            // A/B/C. Only when key1 to key6 are all given must the row's key6 equal key6.
            for (Tabelle row : rows) {
                if (key2 == null && !row.getKey1().isEmpty())
                    return row.getDaten();
                if (key3 == null && !row.getKey2().isEmpty())
                    return row.getDaten();
                if (key4 == null && !row.getKey3().isEmpty())
                    return row.getDaten();
                if (key5 == null && !row.getKey4().isEmpty())
                    return row.getDaten();
                if (key6 == null && !row.getKey5().isEmpty())
                    return row.getDaten();
                if (key6 != null && key6.equals(row.getKey6()))
                    return row.getDaten();
            }
        }
        // An empty string, not null, signals that no row matched.
        return "";
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Tabelle saveTabelle(User user, Tabelle tabelle) throws ServiceException {
        try {
            // The record's primary-key and data parts fill row 0 of the put request.
            DtaTabellen rec = PojoConverter.convertToDataGroup(tabelle, DtaTabellen.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putTabReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putTabResp);
            req.getPKeyZeile(0).copyFrom(rec.pKey);
            req.getDataZeile(0).copyFrom(rec.data);
            // IWRT is sent for a row without an id and IUPD for an existing one; resp is read
            // afterwards for updates.
            anfragen3(user.getUserid(), "TABPUT", tabelle.getId() == null ? "IWRT" : "IUPD", req, resp);
            // A new row is read back from the database, so the caller gets the stored row rather
            // than the passed pojo.
            if (tabelle.getId() == null) {
                String searchKey;
                int laenge;
                // Picks the search key of the deepest non-empty key, treating null as empty. E.g.
                // key1="A", key2="B", key3="" gives SKEY_MANDANT_BUCKR_KEY2.
                laenge = Optional.ofNullable(tabelle.getKey6()).orElse("").length();
                if (laenge > 0) {
                    searchKey="SKEY_MANDANT_BUCKR_KEY6";
                } else {
                    laenge = Optional.ofNullable(tabelle.getKey5()).orElse("").length();
                    if (laenge > 0) {
                        searchKey="SKEY_MANDANT_BUCKR_KEY5";
                    } else {
                        laenge = Optional.ofNullable(tabelle.getKey4()).orElse("").length();
                        if (laenge > 0) {
                            searchKey="SKEY_MANDANT_BUCKR_KEY4";
                        } else {
                            laenge = Optional.ofNullable(tabelle.getKey3()).orElse("").length();
                            if (laenge > 0) {
                                searchKey="SKEY_MANDANT_BUCKR_KEY3";
                            } else {
                                laenge = Optional.ofNullable(tabelle.getKey2()).orElse("").length();
                                if (laenge > 0) {
                                    searchKey="SKEY_MANDANT_BUCKR_KEY2";
                                } else {
                                    searchKey="SKEY_MANDANT_BUCKR_KEY1";
                                }
                            }
                        }
                    }
                }
                Tabelle neueZeile = SQLHelper.selectSearchKey(getSql(), tabelle, searchKey);
                return neueZeile;
            } else {
                // For an update, the response data is copied onto the passed pojo, which is
                // returned below.
                tabelle = PojoConverter.convertToPojo(resp.data, tabelle);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }

        return tabelle;
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Boolean deleteTabelle(User user, Tabelle tabelle, boolean global) throws ServiceException {
        try {
            DtaTabellen rec = PojoConverter.convertToDataGroup(tabelle, DtaTabellen.class);

            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putTabReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putTabResp);
            req.getPKeyZeile(0).copyFrom(rec.pKey);
            req.getDataZeile(0).copyFrom(rec.data);
            // Sends IDEL for a non-global delete and ADEL when global is true; the message carries
            // the row's key and data as in saveTabelle.
            anfragen3(user.getUserid(), "TABPUT", !global ? "IDEL" : "ADEL", req, resp);

        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }

        // Returns true whenever no exception was thrown; failures surface only as
        // ServiceException.
        return true;
    }

    @Override
    @Cacheable()
    public boolean hasInfoDefs(User user, Buchungskreis buckr, String... names) {
        // Counts the mandant's rows in haushalt "0000" only; the buckr code itself is not bound.
        StringBuilder cb = new StringBuilder();
        cb.append("select count(*) from tabellen where mandant=? and haushalt=?");
        if (names!=null && names.length>0) {
            cb.append(" and key1 IN (");
            // Adds one placeholder per name, then cuts the trailing comma: two names give " and
            // key1 IN (?,?)". With no names, rows with any key1 are counted.
            for (int i=0; i<names.length; i++) {
                cb.append("?,");
            }
            cb.deleteCharAt(cb.length()-1);
            cb.append(")");
        }
        try {
            ResultSet res = getSql().executeQuery(cb.toString(), buckr.getMandant(), "0000", names);
            try {
                // count(*) yields a single row, so the loop returns on its first pass.
                while (res.next()) {
                    return res.getInt(1) > 0;
                }
            } finally {
                getSql().close(res);
            }
        } catch (ParseException | SQLException e) {
            // Checked SQL and parse failures become the unchecked SQLRuntimeException.
            throw new SQLRuntimeException(e);
        }
        return false;
    }

    @Override
    @Cacheable()
    public List<Tabelle> getAllInfos(User user, Buchungskreis buckr, boolean isGlobal, String... names) {
        // binds collects values in placeholder order: mandant first, then the haushalt value if
        // there is one, then the names.
        List binds = new ArrayList();
        binds.add(buckr.getMandant());
        StringBuilder cb = new StringBuilder();
        cb.append("select");
        cb.append(SQLHelper.createSelectString(Tabelle.class));
        cb.append("from tabellen where mandant=?");
        // A specific buckr sees its own rows plus the shared "0000" rows. Buckr "0000" sees only
        // "0000" rows unless isGlobal is set, which drops the haushalt filter and returns rows of
        // every haushalt of the mandant.
        if (!buckr.getBuckr().equals("0000")) {
            cb.append(" and (haushalt='0000' or haushalt=?)");
            binds.add(buckr.getBuckr());
        } else {
            if (!isGlobal) {
                cb.append(" and haushalt=?");
                binds.add(buckr.getBuckr());
            }
        }
        if (names!=null && names.length>0) {
            cb.append(" and key1 IN (");
            // Only names ending in "-X" are used, with that suffix stripped; all others are
            // skipped. E.g. {"KONTO-X", "ART"} binds just "KONTO".
            for (String name : names) {
                String suffix = name.endsWith("-X") ? "-X" : "-Y";
                if (suffix.equals("-X")) {
                    name = name.substring(0, name.length()-2);
                    cb.append("?,");
                    binds.add(name);
                }
            }
            // If no name qualified, the clause becomes IN (null), which matches no row, so the
            // result is empty rather than unfiltered.
            if (cb.charAt(cb.length()-1) == ',') {
                cb.deleteCharAt(cb.length()-1);
            } else {
                cb.append("null");
            }
            cb.append(")");
        }
        return SQLHelper.selectAll(getSql(), cb.toString(), binds, Tabelle.class);
    }

    @Override
    @WebCacheMethod
    @Cacheable()
    public Integer getTabelleCount(User user, @WebCacheParam Buchungskreis buchungskreis) {
        StringBuilder cb = new StringBuilder();
        cb.append("select count(*) from tabellen where mandant=? and haushalt=?");
        // Rows whose key1 is one of the keys of Const.TABELLE_KEY1_NAMES are left out of the
        // count, which covers only the mandant's haushalt "0000".
        String[] keys = Const.TABELLE_KEY1_NAMES.keySet().toArray(new String[]{});
        cb.append(" and key1 NOT IN (");
        for (int i=0; i<keys.length ; i++) {
            cb.append("?,");
        }
        cb.deleteCharAt(cb.length()-1);
        cb.append(")");
        try {
            ResultSet res = getSql().executeQuery(cb.toString(), buchungskreis.getMandant(), "0000", keys);
            try {
                // If the query yields no row, the method falls through and returns 0.
                if (res.next()) {
                    return res.getInt(1);
                }
            } finally {
                getSql().close(res);
            }
        } catch (ParseException | SQLException e) {
            throw new SQLRuntimeException(e);
        }
        return 0;
    }
}
