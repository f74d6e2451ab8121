/*
 * Provides the reads, counts, saves and deletes for a three-level location hierarchy, where a
 * Standort2 carries its parent's standort1 value and a Standort3 carries both standort1 and
 * standort2. Reads go through helpers inherited from AbstractKaiServiceImpl: by id, by a named
 * search key filled from the Buchungskreis's mandant and buckr plus the level names, or as one
 * list per Buchungskreis. Their results are kept in the STANDORTE cache. Each save or delete
 * converts the pojo into a data group, copies its key and data into the first row of a put
 * request, and sends it through anfragen3 with a message name and an operation code. Every save
 * and delete evicts the whole cache, so all cached reads and counts are computed again afterwards.
 */
package de.ixnovo.Kai.server.services.standortService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@CacheConfig(cacheNames = "STANDORTE")
@Primary
@Service
public class StandortServiceImpl extends AbstractKaiServiceImpl implements StandortService {

    /**
     * With Spring's default key generation the cache key is built from all arguments, so the user
     * is part of the key even though the lookup uses only the id.
     */
    @Cacheable
    @Override
    public Standort1 getStandort1ById(User user, Long id) {
        return getPojoById(id, Standort1.class);
    }

    @Cacheable
    @Override
    public Standort2 getStandort2ById(User user, Long id) {
        return getPojoById(id, Standort2.class);
    }

    @Cacheable
    @Override
    public Standort3 getStandort3ById(User user, Long id) {
        return getPojoById(id, Standort3.class);
    }

    @Cacheable
    @Override
    public Standort1 getStandort1(User user, Buchungskreis buchungskreis, String standort1) {
        // The probe object carries only mandant, buckr and the level-1 name, and getPojoByName
        // receives it together with the search key name. A null buchungskreis throws a
        // NullPointerException here, before any lookup.
        Standort1 o = new Standort1();
        o.setMandant(buchungskreis.getMandant());
        o.setBuckr(buchungskreis.getBuckr());
        o.setStandort1(standort1);
        return getPojoByName(o, "SKEY_MANDANT_BUCKR_S1");
    }

    @Cacheable
    @Override
    public Standort2 getStandort2(User user, Buchungskreis buchungskreis, String standort1, String standort2) {
        // Each deeper level sets one more name on its probe, and its key name gains the matching
        // segment: S1, then S1_S2, then S1_S2_S3.
        Standort2 o = new Standort2();
        o.setMandant(buchungskreis.getMandant());
        o.setBuckr(buchungskreis.getBuckr());
        o.setStandort1(standort1);
        o.setStandort2(standort2);
        return getPojoByName(o, "SKEY_MANDANT_BUCKR_S1_S2");
    }

    @Cacheable
    @Override
    public Standort3 getStandort3(User user, Buchungskreis buchungskreis, String standort1, String standort2, String standort3) {
        Standort3 o = new Standort3();
        o.setMandant(buchungskreis.getMandant());
        o.setBuckr(buchungskreis.getBuckr());
        o.setStandort1(standort1);
        o.setStandort2(standort2);
        o.setStandort3(standort3);
        return getPojoByName(o, "SKEY_MANDANT_BUCKR_S1_S2_S3");
    }

    /**
     * includeDeleted is part of the cache key, so the lists with and without deleted entries are
     * cached separately.
     */
    @WebCacheMethod
    @Cacheable
    @Override
    public List<Standort1> getAllStandorte1(User user, @WebCacheParam Buchungskreis buchungskreis, boolean includeDeleted) {
        return getAllPojos(buchungskreis, Standort1.class, includeDeleted);
    }

    @WebCacheMethod
    @Cacheable
    @Override
    public List<Standort2> getAllStandorte2(User user, @WebCacheParam Buchungskreis buchungskreis, boolean includeDeleted) {
        return getAllPojos(buchungskreis, Standort2.class, includeDeleted);
    }

    @WebCacheMethod
    @Cacheable
    @Override
    public List<Standort3> getAllStandorte3(User user, @WebCacheParam Buchungskreis buchungskreis, boolean includeDeleted) {
        return getAllPojos(buchungskreis, Standort3.class, includeDeleted);
    }

    /**
     * Spring evicts only after a normal return, so when a ServiceException escapes, the cache
     * keeps its entries.
     */
    @Transactional
    @CacheEvict(allEntries = true)
    @Override
    public Standort1 saveStandort1(User user, Standort1 standort) throws ServiceException {
        try {
            // The pojo becomes a DtaGebaeude, whose pKey and data parts fill row 0 of the request.
            // The empty response object is passed to anfragen3 and read afterwards as rsp.data.
            DtaGebaeude gebaeude = PojoConverter.convertToDataGroup(standort, DtaGebaeude.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putGebReq);
            B3MessagePutResponse rsp = MessageFactory.newPutResp(MessageFactory.putGebResp);
            req.getPKeyZeile(0).copyFrom(gebaeude.pKey);
            req.getDataZeile(0).copyFrom(gebaeude.data);
            // The operation code depends only on the id: a standort with a null id is sent as
            // "IWRT", and one that has an id is sent as "IUPD".
            anfragen3(user.getUserid(), "GEBPUT", standort.getId() == null ? "IWRT" : "IUPD", req, rsp);
            // For a new record the response is ignored. The result is fetched with the same search
            // key that getStandort1 uses, filled from the mandant, buckr and standort1 on the
            // passed pojo. For example, a new Standort1 with id null is sent as IWRT and then
            // looked up by SKEY_MANDANT_BUCKR_S1.
            if (standort.getId() == null) {
                // hole die Daten
                return SQLHelper.selectSearchKey(getSql(), standort, "SKEY_MANDANT_BUCKR_S1");
            }
            // For an update, rsp.data is converted onto the passed standort object, and that
            // conversion's result is returned.
            return PojoConverter.convertToPojo(rsp.data, standort);
        } catch (ServiceException e) {
            // The ServiceException is rethrown unchanged, so the generic handler below does not
            // wrap it a second time.
            throw e;
        } catch (Exception e) {
            // Any other exception, checked or unchecked, becomes a ServiceException built from the
            // B2Protocol error entry for it, so callers only handle the declared type.
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Transactional
    @CacheEvict(allEntries = true)
    @Override
    public Standort2 saveStandort2(User user, Standort2 standort) throws ServiceException {
        try {
            DtaEtage etage = PojoConverter.convertToDataGroup(standort, DtaEtage.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtaReq);
            B3MessagePutResponse rsp = MessageFactory.newPutResp(MessageFactory.putEtaResp);
            req.getPKeyZeile(0).copyFrom(etage.pKey);
            req.getDataZeile(0).copyFrom(etage.data);
            anfragen3(user.getUserid(), "ETAPUT", standort.getId() == null ? "IWRT" : "IUPD", req, rsp);
            // The flow is the same as in saveStandort1, using DtaEtage and "ETAPUT"; a new level-2
            // record is read back by mandant, buckr, standort1 and standort2.
            if (standort.getId() == null) {
                // hole die Daten
                return SQLHelper.selectSearchKey(getSql(), standort, "SKEY_MANDANT_BUCKR_S1_S2");
            }
            return PojoConverter.convertToPojo(rsp.data, standort);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Transactional
    @CacheEvict(allEntries = true)
    @Override
    public Standort3 saveStandort3(User user, Standort3 standort) throws ServiceException {
        try {
            DtaRaum raum = PojoConverter.convertToDataGroup(standort, DtaRaum.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRauReq);
            B3MessagePutResponse rsp = MessageFactory.newPutResp(MessageFactory.putRauResp);
            req.getPKeyZeile(0).copyFrom(raum.pKey);
            req.getDataZeile(0).copyFrom(raum.data);
            anfragen3(user.getUserid(), "RAUPUT", standort.getId() == null ? "IWRT" : "IUPD", req, rsp);
            // The level-3 flow uses DtaRaum and "RAUPUT"; a new record is read back with all three
            // level names.
            if (standort.getId() == null) {
                // hole die Daten
                return SQLHelper.selectSearchKey(getSql(), standort, "SKEY_MANDANT_BUCKR_S1_S2_S3");
            }
            return PojoConverter.convertToPojo(rsp.data, standort);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Löscht einen Standort der Ebene 1.
     *
     * @param standort
     * @param reallyDelete true = wirklich löschen
     * @return
     * @throws ServiceException
     */
    @Transactional
    @CacheEvict(allEntries = true)
    @Override
    public Boolean deleteStandort1(User user, Standort1 standort, boolean reallyDelete) throws ServiceException {
        try {
            DtaGebaeude gebaeude = PojoConverter.convertToDataGroup(standort, DtaGebaeude.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putGebReq);
            B3MessagePutResponse rsp = MessageFactory.newPutResp(MessageFactory.putGebResp);
            req.getPKeyZeile(0).copyFrom(gebaeude.pKey);
            req.getDataZeile(0).copyFrom(gebaeude.data);
            // reallyDelete true sends "ADEL" and false sends "IDEL". The full data row is copied
            // along with the key, just as for a save.
            anfragen3(user.getUserid(), "GEBPUT", reallyDelete ? "ADEL" : "IDEL", req, rsp);
            // TRUE is returned whenever anfragen3 returns without throwing. A failure shows up
            // only as a ServiceException, never as FALSE.
            return Boolean.TRUE;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Löscht einen Standort der Ebene 2.
     *
     * @param standort
     * @param reallyDelete true = wirklich löschen
     * @return
     * @throws ServiceException
     */
    @Transactional
    @CacheEvict(allEntries = true)
    @Override
    public Boolean deleteStandort2(User user, Standort2 standort, boolean reallyDelete) throws ServiceException {
        try {
            DtaEtage etage = PojoConverter.convertToDataGroup(standort, DtaEtage.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtaReq);
            B3MessagePutResponse rsp = MessageFactory.newPutResp(MessageFactory.putEtaResp);
            req.getPKeyZeile(0).copyFrom(etage.pKey);
            req.getDataZeile(0).copyFrom(etage.data);
            anfragen3(user.getUserid(), "ETAPUT", reallyDelete ? "ADEL" : "IDEL", req, rsp);
            return Boolean.TRUE;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Löscht einen Standort der Ebene 3.
     *
     * @param standort
     * @return
     * @throws ServiceException
     */
    @Transactional
    @CacheEvict(allEntries = true)
    @Override
    public Boolean deleteStandort3(User user, Standort3 standort) throws ServiceException {
        try {
            DtaRaum raum = PojoConverter.convertToDataGroup(standort, DtaRaum.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putRauReq);
            B3MessagePutResponse rsp = MessageFactory.newPutResp(MessageFactory.putRauResp);
            req.getPKeyZeile(0).copyFrom(raum.pKey);
            req.getDataZeile(0).copyFrom(raum.data);
            // Unlike the other two levels, this method has no reallyDelete parameter and always
            // sends "IDEL".
            anfragen3(user.getUserid(), "RAUPUT", "IDEL", req, rsp);
            return Boolean.TRUE;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    /**
     * Ermittelt die Anzahl der Standorte der Ebene 1 zum gegebenen User.
     *
     * @param user
     * @return
     */
    @Cacheable
    @Override
    public Integer getStandort1Count(User user, Buchungskreis buchungskreis) {
        Standort1 s1 = new Standort1();
        s1.setMandant(buchungskreis.getMandant());
        s1.setBuckr(buchungskreis.getBuckr());
        // The third argument to countPojos is false only when buckr equals "0000", and true for
        // every other value. A null buckr throws a NullPointerException at this equals call.
        return countPojos(s1, "SKEY_MANDANT_BUCKR", !buchungskreis.getBuckr().equals("0000"));
    }

    /**
     * Ermittelt die Anzahl der Standorte der Ebene 2 zum gegebenen User und übergeordneten Standort der Ebene 1.
     *
     * @param user
     * @return
     */
    @Cacheable
    @Override
    public Integer getStandort2Count(User user, Buchungskreis buchungskreis, Standort1 standort) {
        Standort2 s2 = new Standort2();
        s2.setMandant(buchungskreis.getMandant());
        s2.setBuckr(buchungskreis.getBuckr());
        // Only the parent's standort1 name is copied, so counting goes by mandant, buckr and
        // parent name, not by the parent's id. For example, a parent "A" in buckr "0100" gives the
        // probe (mandant, "0100", "A") with key SKEY_MANDANT_BUCKR_S1 and flag true.
        s2.setStandort1(standort.getStandort1());
        return countPojos(s2, "SKEY_MANDANT_BUCKR_S1", !buchungskreis.getBuckr().equals("0000"));
    }

    /**
     * Ermittelt die Anzahl der Standorte der Ebene 3 zum gegebenen User und übergeordneten Standort der Ebene 2.
     *
     * @param user
     * @return
     */
    @Cacheable
    @Override
    public Integer getStandort3Count(User user, Buchungskreis buchungskreis, Standort2 standort) {
        Standort3 s3 = new Standort3();
        s3.setMandant(buchungskreis.getMandant());
        s3.setBuckr(buchungskreis.getBuckr());
        s3.setStandort1(standort.getStandort1());
        s3.setStandort2(standort.getStandort2());
        // The level-2 parent supplies both standort1 and standort2, matching the two name segments
        // in the key.
        return countPojos(s3, "SKEY_MANDANT_BUCKR_S1_S2", !buchungskreis.getBuckr().equals("0000"));
    }

    /**
     * Liefert die Anzahl der Standorte im Buchungskreis.
     * @param buchungskreis
     * @return
     */
    @WebCacheMethod
    @Cacheable
    @Override
    public Integer getStandorteCount(User user, @WebCacheParam Buchungskreis buchungskreis) {
        // Unlike the per-level counts, this passes the Buchungskreis and all three pojo classes to
        // a different countPojos overload, with no "0000" flag.
        return countPojos(buchungskreis, Standort1.class, Standort2.class, Standort3.class);
    }

    /**
     * Liefert true, wenn im DevTool Standortinfos definiert worden sind.
     */
    @Cacheable
    @Override
    public Boolean hasStandortInfoDefs(User user, Buchungskreis buchungskreis) {
        // The three constants from StandortService are handed to hasInfoDefs with the user and
        // buchungskreis. The cached answer stays until STANDORTE is cleared, for example by any
        // save or delete in this class.
        return serviceProvider.getTabellenService().hasInfoDefs(user, buchungskreis, GEB_X, ETA_X, RAU_X);
    }

    /**
     * Stellt die Standortinfos dieses Buchungskreises zur Verfügung.
     * @param user
     * @return
     */
    @Cacheable
    @Override
    public List<Tabelle> getAllStandortInfos(User user, Buchungskreis buchungskreis, boolean includeDeleted) {
        // includeDeleted is forwarded as is, so the result is cached per user, buchungskreis and
        // flag.
        return serviceProvider.getTabellenService().getAllInfos(user, buchungskreis, includeDeleted, GEB_X, ETA_X, RAU_X);
    }
}
