/*
 * Reads and writes units of measure for a Buchungskreis. Reads use inherited lookup helpers, and
 * their results are cached in MENGENEINHEITEN. Save and delete turn the pojo into a
 * DtaMengenEinheit and copy its key and data into row 0 of a MENPUT request. They send it through
 * anfragen3 with an action code and then clear the whole cache. Save returns the record as
 * reloaded after the write, and exceptions other than ServiceException come back wrapped in one.
 */
package de.ixnovo.Kai.server.services.mengenEinheitService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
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

@Service
@Primary
@CacheConfig(cacheNames = "MENGENEINHEITEN")
public class MengenEinheitServiceImpl extends AbstractKaiServiceImpl implements MengenEinheitService {
    @Override
    @Cacheable
    public MengenEinheit getMengeneinheitById(User user, Long id) {
        return getPojoById(id, MengenEinheit.class);
    }

    @Override
    @Cacheable
    public MengenEinheit getMengeneinheit(User user, Buchungskreis buchungskreis, String einheit) {
        MengenEinheit entity = new MengenEinheit();
        // The search key combines mandant and buckr from the Buchungskreis with the unit text, so
        // a null buchungskreis fails here.
        entity.setMandant(buchungskreis.getMandant());
        entity.setBuckr(buchungskreis.getBuckr());
        entity.setEinheit(einheit);
        return getPojoByName(entity, "SKEY_MANDANT_BUCKR_MENGENEINHEIT");
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public List<MengenEinheit> getAllMengeneinheiten(User user, @WebCacheParam Buchungskreis buchungskreis, boolean inclDeleted) {
        return getAllPojos(buchungskreis, MengenEinheit.class, inclDeleted);
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public MengenEinheit saveMengenEinheit(User user, MengenEinheit mengenEinheit) throws ServiceException {
        try {
            DtaMengenEinheit request = (DtaMengenEinheit) PojoConverter.convertToDataGroup(mengenEinheit, DtaMengenEinheit.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putMenReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putMenResp);
            // Only the first key and data row are filled, so one request carries exactly one unit.
            req.getPKeyZeile(0).copyFrom(request.pKey);
            req.getDataZeile(0).copyFrom(request.data);
            // A missing id selects insert (IWRT), and a present id selects update (IUPD).
            anfragen3(user.getUserid(), "MENPUT", mengenEinheit.getId() == null ? "IWRT" : "IUPD", req, resp);
            if (mengenEinheit.getId() == null) {
                // Wenn neuanlage, dann Id ermitteln
                return (MengenEinheit) SQLHelper.selectSearchKey(getSql(), mengenEinheit, "SKEY_MANDANT_BUCKR_MENGENEINHEIT");
            } else {
                // Wenn bearbeiten, dann neu laden
                return getMengeneinheitById(user, mengenEinheit.getId());
            }
        } catch (ServiceException e) {
            // Rethrown as is, so the generic handler below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            // The cause is passed to B2Protocol's error method, and the value it returns becomes
            // the new ServiceException.
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Boolean deleteMengenEinheit(User user, MengenEinheit mengenEinheit) throws ServiceException {
        try {
            DtaMengenEinheit request = (DtaMengenEinheit) PojoConverter.convertToDataGroup(mengenEinheit, DtaMengenEinheit.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putMenReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putMenResp);
            req.getPKeyZeile(0).copyFrom(request.pKey);
            req.getDataZeile(0).copyFrom(request.data);
            anfragen3(user.getUserid(), "MENPUT", "IDEL", req, resp);
            // True only means anfragen3 returned, and a failure arrives as a ServiceException
            // rather than false.
            return true;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public Integer getMengenEinheitCount(User user, @WebCacheParam Buchungskreis buchungskreis) {
        return countPojos(buchungskreis, MengenEinheit.class);
    }
}
