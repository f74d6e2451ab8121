package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.exception.IpLen10Exception;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Id;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.DtaApplID;
import de.ixnovo.halloServer.messages.MsgPrefix3;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.server.AbstractService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * This class is mapped as a service and adds some additional functions.
 *
 */
@Component
public abstract class AbstractKaiServiceImpl implements AbstractService {
    /**
     * Provides access to all services in this stack
     */
    @Autowired
    protected ServiceProvider serviceProvider;

    @Autowired
    private KaiSQLBean sqlBean;

    /**
     * Setter for wiring by hand, without the container; it replaces the autowired provider.
     */
    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * Setter for wiring by hand; every getSql() call afterwards goes through this bean.
     */
    public void setSqlBean(KaiSQLBean sqlBean) {
        this.sqlBean = sqlBean;
    }

    /**
     * Provides access to all SQL stuff
     */
    @Override
    public KaiSQLBean getSqlBean() { return sqlBean; }

    /******************************************************
     * Some often used methods to simplify the implementation
     ******************************************************/

    protected AbstractSql getSql() {
        return sqlBean.get();
    }

    /**
     * The class needs a no-argument constructor. Reflection failures are rethrown unchecked, so
     * callers need no checked exceptions.
     */
    protected <T extends Id> T getPojoById(Long id, Class<T> clazz) {
        try {
            T pojo = clazz.getDeclaredConstructor().newInstance();
            pojo.setId(id);
            return SQLHelper.select(getSql(), pojo);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up under the pojo's own Buchungskreis first and falls back to "0000" only when nothing
     * is found. The pojo's Buckr must not be null. On fallback the passed pojo is changed: its
     * Buckr stays "0000" afterwards.
     */
    protected <T extends MaBu> T getPojoByName(T pojo, String searchKey) {
        T p1 = SQLHelper.selectSearchKey(getSql(), pojo, searchKey);
        if(p1 == null) {
            if (!pojo.getBuckr().equals("0000")) {
                pojo.setBuckr("0000");
                return SQLHelper.selectSearchKey(getSql(), pojo, searchKey);
            }
        }
        return p1;
    }

    /**
     * Select all pojos for a buchungskreis including 0000
     * @param buchungskreis the buchungskreis
     * @param clazz the type of the pojo class
     * @return list of pojos
     */
    protected <T extends MaBu> List<T> getAllPojos(Buchungskreis buchungskreis, Class<T> clazz, boolean createOnly0000 ) {
        try {
            List<T> pojos = new ArrayList<>();
            T pojo = clazz.getDeclaredConstructor().newInstance();
            pojo.setMandant(buchungskreis.getMandant());
            // For the "0000" Buchungskreis a single query runs; createOnly0000 widens it to the
            // whole Mandant via SKEY_MANDANT.
            if(buchungskreis.getBuckr().equals("0000")) {
                pojo.setBuckr("0000");
                pojos.addAll(SQLHelper.selectAllSearchKey(getSql(), pojo, createOnly0000 ? "SKEY_MANDANT" : "SKEY_MANDANT_BUCKR"));
            } else {
                // Rows with Buckr "0000" come first in the list, then those of the requested
                // Buchungskreis. The same pojo is reused, so its Buckr must be set before each
                // query.
                if(createOnly0000) {
                    // alle mit Buckr 0000
                    pojo.setBuckr("0000");
                    pojos.addAll(SQLHelper.selectAllSearchKey(getSql(), pojo, "SKEY_MANDANT_BUCKR"));
                }
                pojo.setBuckr(buchungskreis.getBuckr());
                pojos.addAll(SQLHelper.selectAllSearchKey(getSql(), pojo, "SKEY_MANDANT_BUCKR"));
            }
            return pojos;
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts the pojos matching the given search key
     * @param pojo
     * @param searchKey
     * @param createOnly0000
     * @return number of pojo objects in system
     * @param <T>
     */
    protected <T extends de.ixnovo.Kai.pojo.MaBu> Integer countPojos(T pojo, String searchKey, boolean createOnly0000) {
        int count = 0;
        // Works on a clone so that setting Buckr to "0000" below never changes the caller's pojo.
        pojo = (T)PojoHelper.createPojoClone(pojo);
        // Without a search key the whole table of the pojo's class is counted, and Mandant and
        // Buckr are ignored.
        if(searchKey == null) {
            count = SQLHelper.count(getSql(), pojo.getClass());
        } else {
            if("0000".equals(pojo.getBuckr())) {
                count = SQLHelper.countSearchKey(getSql(), pojo, createOnly0000 ? "SKEY_MANDANT" : searchKey);
            } else {
                // alle mit Buckr
                count = SQLHelper.countSearchKey(getSql(), pojo, searchKey);
                // The result is the sum of both queries, e.g. 12 rows in 4000 plus 3 in 0000 gives
                // 15.
                if(createOnly0000) {
                    // alle mit Buckr 0000
                    pojo.setBuckr("0000");
                    count += SQLHelper.countSearchKey(getSql(), pojo, searchKey);
                }
            }
        }
        return count;
    }

    /**
     * Zählt die Anzahl der Pojos in der DB
     * @param pojo ein Pojo mit umgesetztem, darzustellendem Query
     * @param clasess eine Menge Klassen, für die gezählt werden soll
     * @return die Anzahl
     */
    @SneakyThrows
    protected Integer countPojos(MaBu pojo, Class<?>... clasess) {
        // No classes gives 0. Each class needs a no-argument constructor and must be a MaBu, or
        // the cast fails.
        int count = 0;
        try {
            for (var clazz : clasess) {
                var t = (MaBu)clazz.getDeclaredConstructor().newInstance();
                if(pojo != null) {
                    t.setMandant(pojo.getMandant());
                    t.setBuckr(pojo.getBuckr());
                }
                // The search key follows the filled fields: no Mandant counts the whole table, a
                // Mandant without Buckr uses SKEY_MANDANT, and both use SKEY_MANDANT_BUCKR.
                if(t.getMandant() == null) {
                    count += countPojos(t, null, false);
                } else if(t.getBuckr() == null) {
                    count += countPojos(t, "SKEY_MANDANT", false);
                } else {
                    count += countPojos(t, "SKEY_MANDANT_BUCKR", false);
                }
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
                 InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new ServiceException(e);
        }
        return count;
    }

    /**
     * This is the standard anfragen method for kai3 API stuff
     * @param user the user id
     * @param type the transaction state
     * @param opeCode the operation code
     * @param requestDataGroup the request data group
     * @param responseDataGroup the response data group
     */
    @SneakyThrows
    protected void anfragen3(String user, String type, String opeCode, B2DataGroupItem requestDataGroup, B2DataGroupItem responseDataGroup) throws ServiceException {
        // The request is written in this order: application header, prefix, then data group. The
        // buffer holds 256*1024 = 262144 bytes before compression.
        B2ByteBuffer requestBuffer = new B2ByteBuffer(256*1024);
        // header
        DtaApplID appl = new DtaApplID();
        appl.applID.fromExternalString("Kai");
        appl.schreibDich(requestBuffer);
        // prefix
        MsgPrefix3 prefix = new MsgPrefix3();
        prefix.userID.fromExternalString(user);
        prefix.versionNumber.fromExternalString("03.00");
        prefix.tranZustand.fromExternalString(type);
        prefix.opeCode.fromExternalString(opeCode);
        prefix.schreibDich(requestBuffer);
        // data group
        requestDataGroup.schreibDich(requestBuffer);
        // compress data
        B2ByteBuffer destBuffer = B2Utils.compress(requestBuffer);
        // conversation
        var ipLen10Service = serviceProvider.getIpLen10Service();
        // The compressed request is sent and the answer comes back compressed as well.
        destBuffer = ipLen10Service.converse(destBuffer);
        // decompress data
        B2ByteBuffer decompressedBuffer = B2Utils.decompress(destBuffer);
        // parse response
        B2ByteBuffer b2ByteBufferIn = new B2ByteBuffer(256*1024);
        b2ByteBufferIn.copyFrom(decompressedBuffer);
        // The response starts directly with the prefix and has no application header. The same
        // prefix object is reused, so the request values are overwritten.
        prefix.liesDich(b2ByteBufferIn);
        // test return code
        int rc = Integer.parseInt(prefix.returnCode.getContent().trim());
        // get data group, if available
        if(responseDataGroup != null && b2ByteBufferIn.position < b2ByteBufferIn.len) {
            responseDataGroup.liesDich(b2ByteBufferIn);
        }
        // any error
        if(rc != 0) {
            throw new IpLen10Exception(prefix.fehlermeldung.toString().trim(), rc);
        }
    }

    /**
     * Holt zu einem Mandanten und einem Buchungskreis den Buchungskreis
     * @param user der Benutzer
     * @param mandant der Mandant
     * @return der Buchungskreis
     * @throws ServiceException bei Fehlern
     */
    protected Buchungskreis getBuckr(User user, MaBu mandant) throws ServiceException {
        // An unknown Mandant/Buchungskreis pair fails with a ServiceException instead of returning
        // null.
        Buchungskreis b = serviceProvider.getMandantenService().getBuchungskreis(user, mandant.getMandant(), mandant.getBuckr());
        if(b == null) {
            throw new ServiceException("Buchungskreis "+mandant.getMandant()+"-"+mandant.getBuckr()+" ungültig.");
        }
        // in jedem Fall erneut als Parameterliste holen
        b = serviceProvider.getMandantenService().getBuchungskreisParams(user, b);
        return b;
    }

}
