/*
 * Reads, filters, counts and writes organisational units (OrgEinheit) and their areas (Bereich)
 * inside one Buchungskreis. The list filters and the permission check all start from the user's
 * compact Buchungskreis permission. They turn each non-blank OE list entry into an anchored
 * regular expression in which % becomes .*, with the BE list entry at the same index doing the
 * same for the Bereich. Writes take one of two routes. saveX and the deleteX methods that return
 * Boolean send put request/response messages through anfragen3. insertOrgeinheit, updateOrgeinheit
 * and the void deleteOrgeinheit validate first and then write directly through SQLHelper. Every
 * write clears all entries of the ORGEINHEITEN cache, so the cached reads are rebuilt on their
 * next call.
 */
package de.ixnovo.Kai.server.services.orgEinheitService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@CacheConfig(cacheNames = "ORGEINHEITEN")
@Primary
@Service
public class OrgEinheitServiceImpl extends AbstractKaiServiceImpl implements OrgEinheitService {

    @Override
    @Cacheable
    public OrgEinheit getOrgeinheitById(User user, Long pk) {
        return getPojoById(pk, OrgEinheit.class);
    }

    @Override
    @Cacheable
    public Bereich getBereichById(User user, Long pk) {
        return getPojoById(pk, Bereich.class);
    }

    @Override
    @Cacheable
    @WebCacheMethod
    @SneakyThrows
    public List<OrgEinheit> getAllOrgeinheiten(User user, @WebCacheParam Buchungskreis buchungskreis, boolean loadPojos) {
        // The user is passed both as caller and as subject with ManBuckrMode.ALL. A null
        // permission means no access to the Buchungskreis at all and ends the call with a
        // ServiceException.
        Permission p = serviceProvider.getUserService().getCompactBuckrPermissions(user,user,buchungskreis, ManBuckrMode.ALL);
        if(p==null) throw new ServiceException("Benutzer " + user.getUserid() + " hat keine Berechtigung für Buchungskreis " + buchungskreis.getMandant() + "/" + buchungskreis.getBuckr());
        List<OrgEinheit> einheiten = getAllPojos(buchungskreis, OrgEinheit.class, loadPojos);
        List<Pattern> patterns = new ArrayList<>();
        for(String li: p.getOeList()) {
            if(li == null || li.isBlank()) continue;
            // Each entry becomes a case-insensitive whole-string pattern. For example, "1%" turns
            // into (?i)^1.*$ and matches "10", "1a" and "1", but not "21".
            Pattern pattern = Pattern.compile("(?i)^"+li.replaceAll("%",".*")+"$");
            patterns.add(pattern);
        }
        // If every OE entry is null or blank, no pattern is built and the full unfiltered list is
        // returned.
        if(!patterns.isEmpty()) {
            einheiten = einheiten.stream().filter(temp -> {
                for(Pattern pattern: patterns) {
                    // A unit is kept as soon as any one pattern matches its orgeinheit, so the
                    // entries act as an OR.
                    if(pattern.matcher(temp.getOrgeinheit()).matches()) return true;
                }
                return false;
            }).collect(Collectors.toList());
        }
        return einheiten;
    }

    @Override
    @Cacheable
    @WebCacheMethod
    @SneakyThrows
    public List<Bereich> getAllBereiche(User user, @WebCacheParam Buchungskreis buchungskreis, boolean loadPojos) {
        Permission p = serviceProvider.getUserService().getCompactBuckrPermissions(user,user,buchungskreis, ManBuckrMode.ALL);
        if(p==null) throw new ServiceException("Benutzer " + user.getUserid() + " hat keine Berechtigung für Buchungskreis " + buchungskreis.getMandant() + "/" + buchungskreis.getBuckr());
        List<Bereich> bereiche = getAllPojos(buchungskreis, Bereich.class, loadPojos);
        // Each pair holds the OE pattern at index 0 and the Bereich pattern at index 1. The BE
        // list is read at the same index as the OE list, so both arrays must line up.
        List<Pattern[]> patterns = new ArrayList<>();
        for(int i=0; i<p.getOeList().length; i++) {
            String li = p.getOeList()[i];
            if(li == null || li.isBlank()) continue;
            Pattern[] pa = new Pattern[2];
            // The pair is added before it is filled. A blank BE entry therefore leaves index 1
            // null, and that null means any Bereich of the matching unit is allowed.
            patterns.add(pa);
            pa[0] = Pattern.compile("(?i)^"+li.replaceAll("%",".*")+"$");
            li = p.getBeList()[i];
            if(li == null || li.isBlank()) continue;
            // Unlike the OE pattern and the check in checkOrgeinheitBereichBerechtigung, this
            // Bereich pattern has no (?i), so it is case-sensitive.
            pa[1] = Pattern.compile("^"+li.replaceAll("%",".*")+"$");
        }
        if(!patterns.isEmpty()) {
            bereiche = bereiche.stream().filter(temp -> {
                for(int i=0; i<patterns.size(); i++) {
                    Pattern[] li = patterns.get(i);
                    if(li[0].matcher(temp.getOrgeinheit()).matches()) {
                        // Trace: the pair ("A%", null) keeps every Bereich of unit "a7". The pair
                        // ("A%", "X%") keeps "a7"/"X1" but drops "a7"/"x1" because of the case
                        // difference.
                        if(li[1] == null || li[1].matcher(temp.getBereich()).matches()) return true;
                    }
                }
                return false;
            }).collect(Collectors.toList());
        }
        return bereiche;
    }

    @Override
    @Cacheable
    public OrgEinheit getOrgeinheit(User user, Buchungskreis buchungskreis, String orgeinheit) {
        // Builds a probe that carries only the key fields. getPojoByName then looks up the unit
        // through the search key over mandant, buckr and orgeinheit, and its result replaces the
        // probe.
        OrgEinheit oe = new OrgEinheit();
        oe.setMandant(buchungskreis.getMandant());
        oe.setBuckr(buchungskreis.getBuckr());
        oe.setOrgeinheit(orgeinheit);
        oe = getPojoByName(oe, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
        return oe;
    }
    
    @Override
    @Cacheable
    public Bereich getBereich(User user, Buchungskreis buchungskreis, String orgeinheit, String bereich) {
        // Same probe approach as getOrgeinheit, with the Bereich added to the key fields for
        // SKEY_MANDANT_BUCKR_OE_BE.
        Bereich be = new Bereich();
        be.setMandant(buchungskreis.getMandant());
        be.setBuckr(buchungskreis.getBuckr());
        be.setOrgeinheit(orgeinheit);
        be.setBereich(bereich);
        be = getPojoByName(be, "SKEY_MANDANT_BUCKR_OE_BE");
        return be;
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public OrgEinheit saveOrgeinheit(User user, OrgEinheit orgEinheit) throws ServiceException {
        try {
            DtaOrgEinheit oeDta = (DtaOrgEinheit) PojoConverter.convertToDataGroup(orgEinheit, DtaOrgEinheit.class);
            // The request carries one key row and one data row, both taken from the converted data
            // group. The response object receives the data that comes back.
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putOrgReq);
            B3MessagePutResponse res = MessageFactory.newPutResp(MessageFactory.putOrgResp);
            req.getPKeyZeile(0).copyFrom(oeDta.pKey);
            req.getDataZeile(0).copyFrom(oeDta.data);
            // A pojo without an id is sent with IWRT and one with an id with IUPD. The same id
            // test picks how the result is obtained below.
            String op = (orgEinheit.getId()==null) ? "IWRT" : "IUPD";
            anfragen3(user.getUserid(), "ORGPUT", op, req, res);
            if(orgEinheit.getId()==null) {
                // if we have insert we have no id. read back again...
                orgEinheit = (OrgEinheit) SQLHelper.selectSearchKey(getSql(), orgEinheit, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
            } else {
                // On update the response data is converted back into the passed pojo, so any
                // values the put returns are reflected in the result.
                orgEinheit = (OrgEinheit) PojoConverter.convertToPojo(res.data, orgEinheit);
            }
        } catch (ServiceException se) {
            // ServiceExceptions from anfragen3 are rethrown unchanged to keep their message. Any
            // other failure, such as a conversion or SQL error, is wrapped through B2Protocol's
            // error text.
            throw se;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
        return orgEinheit;
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Bereich saveBereich(User user, Bereich bereich) throws ServiceException {
        try {
            DtaBereich bDta = (DtaBereich) PojoConverter.convertToDataGroup(bereich, DtaBereich.class);
            // Mirrors saveOrgeinheit, using the Bereich message pair, the BERPUT request and the
            // Bereich search key for the read-back after an insert.
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBereichReq);
            B3MessagePutResponse res = MessageFactory.newPutResp(MessageFactory.putBereichResp);
            req.getPKeyZeile(0).copyFrom(bDta.pKey);
            req.getDataZeile(0).copyFrom(bDta.data);
            String op = (bereich.getId()==null) ? "IWRT" : "IUPD";
            anfragen3(user.getUserid(), "BERPUT", op, req, res);
            if(bereich.getId()==null) {
                // if we have insert we have no id. read back again...
                bereich = (Bereich) SQLHelper.selectSearchKey(getSql(), bereich, "SKEY_MANDANT_BUCKR_OE_BE");
            } else {
                bereich = (Bereich) PojoConverter.convertToPojo(res.data, bereich);
            }
        } catch (ServiceException se) {
            throw se;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
        return bereich;
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Boolean deleteOrgeinheit(User user, OrgEinheit orgEinheit, boolean b) throws ServiceException {
        try {
            DtaOrgEinheit oeDta = (DtaOrgEinheit) PojoConverter.convertToDataGroup(orgEinheit, DtaOrgEinheit.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putOrgReq);
            B3MessagePutResponse res = MessageFactory.newPutResp(MessageFactory.putOrgResp);
            req.getPKeyZeile(0).copyFrom(oeDta.pKey);
            req.getDataZeile(0).copyFrom(oeDta.data);
            // The flag b selects ADEL over IDEL. The method returns TRUE whenever anfragen3 throws
            // nothing; errors surface only as exceptions.
            String op = (b) ? "ADEL" : "IDEL";
            anfragen3(user.getUserid(), "ORGPUT", op, req, res);
        } catch (ServiceException se) {
            throw se;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
        return Boolean.TRUE;
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Boolean deleteBereich(User user, Bereich bereich) throws ServiceException {
        try {
            DtaBereich bDta = (DtaBereich) PojoConverter.convertToDataGroup(bereich, DtaBereich.class);
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putBereichReq);
            B3MessagePutResponse res = MessageFactory.newPutResp(MessageFactory.putBereichResp);
            req.getPKeyZeile(0).copyFrom(bDta.pKey);
            req.getDataZeile(0).copyFrom(bDta.data);
            // Unlike deleteOrgeinheit with its flag, a Bereich is always deleted with IDEL.
            String op = "IDEL";
            anfragen3(user.getUserid(), "BERPUT", op, req, res);
        } catch (ServiceException se) {
            throw se;
        } catch (Exception e) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
        return Boolean.TRUE;
    }

    @Override
    @Cacheable
    public Integer getOrgeinheitCount(User user, Buchungskreis buchungskreis) {
        OrgEinheit oe = new OrgEinheit();
        oe.setMandant(buchungskreis.getMandant());
        oe.setBuckr(buchungskreis.getBuckr());
        // The third countPojos argument is true for every buckr except "0000". The same rule
        // appears in getBereichCount.
        Integer result = countPojos(oe, "SKEY_MANDANT_BUCKR", !buchungskreis.getBuckr().equals("0000"));
        return result;
    }

    @Override
    @Cacheable
    public Integer getBereichCount(User user, Buchungskreis buchungskreis, OrgEinheit orgEinheit) {
        Bereich b = new Bereich();
        b.setMandant(buchungskreis.getMandant());
        b.setBuckr(buchungskreis.getBuckr());
        b.setOrgeinheit(orgEinheit.getOrgeinheit());
        Integer result = countPojos(b, "SKEY_MANDANT_BUCKR_OE", !buchungskreis.getBuckr().equals("0000"));
        return result;
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public Integer getOrgeinheitBereichCount(User user, @WebCacheParam Buchungskreis buchungskreis) {
        // Counts over both pojo classes for the whole Buchungskreis in a single countPojos call.
        Integer result = countPojos(buchungskreis, OrgEinheit.class, Bereich.class);
        return result;
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public boolean checkOrgeinheitBereichBerechtigung(User user, @WebCacheParam Buchungskreis buchungskreis, String orgeinheit, String bereich, Boolean throwError) throws ServiceException {
        // A null or blank orgeinheit counts as permitted, without even loading the permission.
        if(orgeinheit == null || orgeinheit.isBlank()) return true;
        boolean berechtigt = true;
        Permission p = serviceProvider.getUserService().getCompactBuckrPermissions(user,user,buchungskreis, ManBuckrMode.ALL);
        if(p==null) {
            berechtigt = false;
            if(throwError)
                throw new ServiceException("Benutzer " + user.getUserid() + " hat keine Berechtigung für Buchungskreis " + buchungskreis.getMandant() + "/" + buchungskreis.getBuckr());
        } else {
            // Like the list filters, one matching non-blank OE entry (with its Bereich entry)
            // suffices. Here the Bereich pattern is case-insensitive too.
            String fehler = null;
            // fehler holds the message that will be reported. An OE mismatch records its message
            // only if none exists yet, while a Bereich mismatch overwrites it. Any entry whose OE
            // and Bereich both match clears fehler and stops the loop. If all OE entries are
            // blank, fehler stays null and the result is true.
            for(int i=0; i<p.getOeList().length; i++) {
                String li = p.getOeList()[i];
                if(li == null || li.isBlank()) continue;
                Pattern pattern = Pattern.compile("(?i)^"+li.replaceAll("%",".*")+"$");
                // Trace with OE ["A%","B%"], BE ["X",""], orgeinheit "b1", bereich "Y". Index 0
                // fails and stores the OE message. Index 1 matches "b1" with a blank BE entry, so
                // fehler is cleared and the result is true.
                if(!pattern.matcher(orgeinheit).matches()) {
                    if(fehler == null) {
                        fehler = "Benutzer " + user.getUserid()+" hat keine Berechtigung für "+buchungskreis.getBezeichnungorgeinheit() + " \""+orgeinheit+"\".";
                    }
                    continue;
                }
                li = p.getBeList()[i];
                if(li == null || li.isBlank()) {
                    fehler = null;
                    break;
                }
                pattern = Pattern.compile("(?i)^"+li.replaceAll("%",".*")+"$");
                // A Bereich mismatch does not end the search. A later entry can still grant access
                // and clear fehler.
                if(!pattern.matcher(bereich).matches()) {
                    fehler = "Benutzer " + user.getUserid()+" hat keine Berechtigung für "+buchungskreis.getBezeichnungbereich() + " \""+orgeinheit+"-"+bereich+"\".";
                    continue;
                }
                fehler = null;
                break;
            }
            if(fehler != null) {
                berechtigt = false;
                // With throwError false, a denial only shows as a false return. With throwError
                // true, the last recorded message is thrown.
                if(throwError) {
                    throw new ServiceException(fehler);
                }
            }
        }
        return berechtigt;
    }

    @Override
    @Transactional
    @OldCacheEvict
    @CacheEvict(allEntries = true, cacheNames = "ORGEINHEITEN")
    public OrgEinheit insertOrgeinheit(User user, OrgEinheit orgEinheit) throws DatabaseException, ServiceValidationException {
        validateOrgeinheit(orgEinheit, ValidateMode.INSERT);
        // The insert works on the clone returned by createPojoClone, and that clone is what the
        // caller gets back.
        OrgEinheit erg = (OrgEinheit) PojoHelper.createPojoClone(orgEinheit);
        SQLHelper.insert(getSql(), erg);
        return erg;
    }

    @Override
    @Transactional
    @OldCacheEvict
    @CacheEvict(allEntries = true, cacheNames = "ORGEINHEITEN")
    public OrgEinheit updateOrgeinheit(User user, OrgEinheit orgEinheit) throws ServiceValidationException {
        validateOrgeinheit(orgEinheit, ValidateMode.UPDATE);
        OrgEinheit erg = (OrgEinheit) PojoHelper.createPojoClone(orgEinheit);
        // The update matches its row by mandant, buckr and orgeinheit through the search key, not
        // by id.
        SQLHelper.updateSearchKey(getSql(), erg, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
        return erg;
    }

    @Override
    @Transactional
    @OldCacheEvict
    @CacheEvict(allEntries = true, cacheNames = "ORGEINHEITEN")
    public void deleteOrgeinheit(User user, OrgEinheit orgEinheit) throws ServiceException {
        // DELETE mode checks only the three key fields, so a missing Bezeichnung does not block a
        // delete.
        validateOrgeinheit(orgEinheit, ValidateMode.DELETE);
        Bereich b = new Bereich();
        b.setMandant(orgEinheit.getMandant());
        b.setBuckr(orgEinheit.getBuckr());
        b.setOrgeinheit(orgEinheit.getOrgeinheit());
        // Deletion is refused while any Bereich still belongs to the unit. The message uses the
        // Buchungskreis's own labels, in the singular for exactly one and in the plural with the
        // count for more.
        int anz = SQLHelper.countSearchKey(getSql(), b, "SKEY_MANDANT_BUCKR_OE");
        if(anz > 0) {
            Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user,orgEinheit.getMandant(), orgEinheit.getBuckr());
            buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
            if(anz == 1) throw new ServiceException("Für "+buckr.getBezeichnungorgeinheit() + " " + b.getOrgeinheit() + " existiert noch ein " + buckr.getBezeichnungbereich() + ".");
            throw new ServiceException("Für "+buckr.getBezeichnungorgeinheit() + " " + b.getOrgeinheit() + " existieren noch " + anz + " " + buckr.getBezeichnungbereiche() + ".");
        }
        Inventar i = new Inventar();
        i.setMandant(orgEinheit.getMandant());
        i.setBuckr(orgEinheit.getBuckr());
        i.setOrgeinheit(orgEinheit.getOrgeinheit());
        // Inventar records are checked the same way, and only after the Bereich check has passed.
        // The unit row is deleted only when both counts are zero.
        anz = SQLHelper.countSearchKey(getSql(), i, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
        if(anz > 0) {
            Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user,orgEinheit.getMandant(), orgEinheit.getBuckr());
            buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
            // b.getOrgeinheit() here is the same value that was copied from orgEinheit above.
            if(anz == 1) throw new ServiceException("Für "+buckr.getBezeichnungorgeinheit() + " " + b.getOrgeinheit() + " existiert noch ein Inventar.");
            throw new ServiceException("Für "+buckr.getBezeichnungorgeinheit() + " " + b.getOrgeinheit() + " existieren noch " + anz + " Inventare.");
        }
        OrgEinheit oe = (OrgEinheit) PojoHelper.createPojoClone(orgEinheit);
        SQLHelper.deleteSearchKey(getSql(), oe, "SKEY_MANDANT_BUCKR_ORGEINHEIT");
    }

    /**
     * Checks the fields in order and throws on the first failure. Each ServiceValidationException
     * carries its message together with the name of the offending field. Mandant, buckr and
     * orgeinheit must be non-empty in every mode, and bezeichnung must be non-empty for every mode
     * except DELETE.
     */
    private void validateOrgeinheit(OrgEinheit orgEinheit, ValidateMode mode) throws ServiceValidationException {
        if(orgEinheit.getMandant()==null || orgEinheit.getMandant().isEmpty()) throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        if(orgEinheit.getBuckr()==null || orgEinheit.getBuckr().isEmpty()) throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
        if(orgEinheit.getOrgeinheit()==null || orgEinheit.getOrgeinheit().isEmpty()) throw new ServiceValidationException("OrgEinheit erforderlich.", "orgeinheit");
        if(mode != ValidateMode.DELETE && (orgEinheit.getBezeichnung() == null || orgEinheit.getBezeichnung().isEmpty())) throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
    }

    @Override
    @Cacheable
    public boolean hasOrgeinheitInfoDefs(User user, Buchungskreis buchungskreis) {
        // Delegates to the table service with the fixed pair of table names "ORGEINH-X" and
        // "UEINH-X". getAllOrgeinheitInfos passes the same pair.
        return serviceProvider.getTabellenService().hasInfoDefs(user,buchungskreis,"ORGEINH-X", "UEINH-X");
    }

    @Override
    @Cacheable
    public List<Tabelle> getAllOrgeinheitInfos(User user, Buchungskreis buchungskreis, boolean loadDetails) {
        List<Tabelle> result = serviceProvider.getTabellenService().getAllInfos(user,buchungskreis,loadDetails, "ORGEINH-X", "UEINH-X");
        return result;
    }

}
