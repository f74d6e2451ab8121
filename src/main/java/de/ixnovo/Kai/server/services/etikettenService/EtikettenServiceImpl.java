/*
 * Serves label types, layouts and positions (EtikettenTyp, EtikettenLayout, EtikettenPosition) for
 * a Mandant and Buchungskreis. Single lookups use SQLHelper search keys and, if nothing is found,
 * retry with Buchungskreis "0000". List reads with a null Buchungskreis return definitions built
 * in memory from BarcodeLayout instead of database rows. Writes and deletes turn the pojo into a
 * data group, send it through anfragen3 as a put message with an action code, then read the record
 * back, and each of them clears the whole ETIKETTEN cache that the @Cacheable reads fill. Position
 * formulas are checked with FormelParserNG before they are stored.
 */
package de.ixnovo.Kai.server.services.etikettenService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.client.barcodes.BarcodeLayout;
import de.ixnovo.Kai.client.barcodes.DruckerTyp;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.freeItems.FormelFunctionsNG;
import de.ixnovo.Kai.freeItems.FormelParserNG;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@CacheConfig(cacheNames = "ETIKETTEN")
@Primary
@Service
public class EtikettenServiceImpl extends AbstractKaiServiceImpl implements EtikettenService {

    /**
     * Reads by primary key through the inherited getPojoById; user plays no part in the lookup.
     */
    @Override
    @Cacheable
    public EtikettenTyp getEtikettenTypById(User user, Long id) {
        return getPojoById( id, EtikettenTyp.class );
    }

    @Override
    @Cacheable
    public EtikettenLayout getEtikettenLayoutById(User user, Long id) {
        return getPojoById( id, EtikettenLayout.class );
    }

    @Override
    @Cacheable
    public EtikettenPosition getEtikettenPositionById(User user, Long id) {
        return getPojoById( id, EtikettenPosition.class );
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public EtikettenTyp getEtikettenTyp(User user,
                                        @WebCacheParam Buchungskreis bk,
                                        String etityp) {
        // The search pojo only carries the key fields of SKEY_MANDANT_BUCKR_ETITYP, and
        // selectSearchKey matches on those fields.
        EtikettenTyp search = new EtikettenTyp();
        search.setMandant(bk.getMandant());
        search.setBuckr(bk.getBuckr());
        search.setEtityp(etityp);
        EtikettenTyp el = (EtikettenTyp) SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP");

        // Fallback to the general definition: with buckr "0100" and etityp "A4", the first lookup
        // asks for mandant/0100/A4 and, if that is missing, a second asks for mandant/0000/A4. If
        // buckr is already "0000" there is no second try, and null is returned when neither row
        // exists.
        if( el == null && !search.getBuckr().equals("0000") ) {
            // Defaulttyp aus allgemeiner Definition?
            search.setBuckr("0000");
            el = (EtikettenTyp) SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP");
        }
        return el;
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public EtikettenLayout getEtikettenLayout(User user,
                                              @WebCacheParam Buchungskreis bk,
                                              String etityp,
                                              String etilay) {
        // Same two-step lookup as getEtikettenTyp, but with the layout name as a fourth key part;
        // a Buchungskreis-specific layout takes precedence over the "0000" one.
        EtikettenLayout search = new EtikettenLayout();
        search.setMandant(bk.getMandant());
        search.setBuckr(bk.getBuckr());
        search.setEtityp(etityp);
        search.setEtilay(etilay);
        EtikettenLayout el = (EtikettenLayout) SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY");

        if( el == null && !search.getBuckr().equals("0000") ) {
            // Defaultlayout aus allgemeiner Definition?
            search.setBuckr("0000");
            el = (EtikettenLayout) SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY");
        }
        return el;
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public EtikettenPosition getEtikettenPosition(User user,
                                                  Buchungskreis bk,
                                                  String etityp,
                                                  String etilay,
                                                  int xpos,
                                                  int ypos) {
        // Matches one position on all six key parts, so the x/y pair must match exactly. As with
        // types and layouts, a miss is retried with buckr "0000".
        EtikettenPosition search = new EtikettenPosition();
        search.setMandant(bk.getMandant());
        search.setBuckr(bk.getBuckr());
        search.setEtityp(etityp);
        search.setEtilay(etilay);
        search.setXpos(xpos);
        search.setYpos(ypos);
        EtikettenPosition ep = (EtikettenPosition) SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS");

        if( ep == null && !search.getBuckr().equals("0000") ) {
            // Default-Position aus allgemeiner Definition?
            search.setBuckr("0000");
            ep = (EtikettenPosition) SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS");
        }
        return ep;
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public List<EtikettenTyp> getAllEtikettenTypen(User user,
                                                   @WebCacheParam Buchungskreis buckr,
                                                   boolean includeDeleted,
                                                   BarcodeMode mode) {
        // With no Buchungskreis, the types come from the built-in BarcodeLayout list and
        // includeDeleted is ignored. Otherwise the inherited getAllPojos reads the stored types.
        List<EtikettenTyp> typen = (buckr==null)
                ? getAllDefaultEtikettenTypen()
                : getAllPojos( buckr, EtikettenTyp.class, includeDeleted );

        // A type is kept only if at least one layout of the same Buchungskreis fits the requested
        // mode. The type names of the fitting layouts are collected and the type list is filtered
        // against them, so a type with no fitting layout drops out.
        if( mode != BarcodeMode.ALL ){
            // auf die gewünschte Drucker-funktion filtern
            List<String> types = getAllEtikettenLayouts( user, buckr, includeDeleted, mode ).stream()
                    .map(EtikettenLayout::getEtityp)
                    .collect(Collectors.toList());
            // types may hold the same name several times (one per layout), which does not matter
            // to contains.
            typen = typen.stream().filter(e -> types.contains(e.getEtityp())).collect(Collectors.toList());
        }

        return typen;
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public List<EtikettenLayout> getAllEtikettenLayouts(User user,
                                                        @WebCacheParam Buchungskreis buckr,
                                                        boolean includeDeleted,
                                                        BarcodeMode mode) {
        // A null Buchungskreis again selects the in-memory default layouts, otherwise the stored
        // ones.
        List<EtikettenLayout> layouts = (buckr==null)
                ? getAllDefaultEtikettenLayouts()
                : getAllPojos( buckr, EtikettenLayout.class, includeDeleted );

        if( mode != BarcodeMode.ALL ) {
            // ANLAGE keeps layouts whose anlagenetikett flag is set, INVENTAR those with
            // invetikett and STANDORT those with raumetikett. A mode other than these three and
            // ALL matches no layout and gives an empty list.
            layouts = layouts.stream()
                    .filter(e ->
                            (mode == BarcodeMode.ANLAGE && e.getAnlagenetikett())
                            || (mode == BarcodeMode.INVENTAR && e.getInvetikett())
                            || (mode == BarcodeMode.STANDORT && e.getRaumetikett()))
                    .collect(Collectors.toList());
        }

        return layouts;
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public List<EtikettenPosition> getAllEtikettenPositionen(User user,
                                                             @WebCacheParam Buchungskreis buckr,
                                                             boolean includeDeleted) {
        // Null Buchungskreis gives the generated default positions; otherwise the stored
        // positions, including deleted ones if asked for.
        return (buckr==null)
                ? getAllDefaultEtikettenPositionen()
                : getAllPojos( buckr, EtikettenPosition.class, includeDeleted );
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public List<EtikettenPosition> getEtikettenPositionen(User user, EtikettenLayout etikett) {
        // Collects every position stored under the layout's mandant, buckr, etityp and etilay.
        // Unlike the single lookups, there is no retry with "0000" here, so a layout with no rows
        // of its own gets an empty list.
        EtikettenPosition search = new EtikettenPosition();
        search.setMandant( etikett.getMandant() );
        search.setBuckr( etikett.getBuckr() );
        search.setEtityp( etikett.getEtityp() );
        search.setEtilay( etikett.getEtilay() );

        return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY");
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public EtikettenTyp saveEtikettenTyp(User user, EtikettenTyp etikettenTyp) throws ServiceException {
        // Sends the type as a put message: the data group's primary key and data rows go into row
        // 0 of the request. "IWRT" is used when the pojo has no id yet, "IUPD" when it has one.
        try {
            // POJO in DTA verwandeln
            DtaEtiTyp ett = (DtaEtiTyp) PojoConverter.convertToDataGroup( etikettenTyp, DtaEtiTyp.class );

            // und jetzt messagen
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEttReq);
            // resp is filled by anfragen3; after an update its data is turned back into the
            // returned pojo.
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEttResp);

            req.getPKeyZeile(0).copyFrom(ett.pKey);
            req.getDataZeile(0).copyFrom(ett.data);

            // After the put, a new type still has no id in the caller's pojo, so it is read back
            // by mandant/buckr/etityp to get the stored row. An update takes its state from the
            // response data instead.
            anfragen3(user.getUserid(), "ETTPUT", etikettenTyp.getId()==null ? "IWRT" : "IUPD", req, resp );

            // refetch
            return etikettenTyp.getId()==null
                    ? (EtikettenTyp) SQLHelper.selectSearchKey(getSql(), etikettenTyp, "SKEY_MANDANT_BUCKR_ETITYP")
                    : (EtikettenTyp)PojoConverter.convertToPojo(resp.data, etikettenTyp);
        } catch( ServiceException se ) {
            // A ServiceException passes through unchanged so its message reaches the caller as is;
            // any other exception is wrapped after B2Protocol has recorded it.
            throw se;
        } catch( Exception e ) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    @SneakyThrows
    public EtikettenLayout saveEtikettenLayout(User user, EtikettenLayout etikett, List<EtikettenPosition> positions) {
        // gibt es den etityp dazu
        EtikettenTyp search = new EtikettenTyp();
        // The layout is refused with a ServiceException unless its type exists under the same
        // mandant, buckr and etityp. @SneakyThrows lets this checked exception leave without a
        // throws clause.
        search.setMandant( etikett.getMandant() );
        search.setBuckr( etikett.getBuckr() );
        search.setEtityp( etikett.getEtityp() );
        if( countPojos(search, "SKEY_MANDANT_BUCKR_ETITYP", true) == 0 ) {
            throw new ServiceException("Etikettentyp " + etikett.getEtityp() + " nicht vorhanden.");
        }

        try {
            // POJO in DTA verwandeln
            DtaEtiLay etl = (DtaEtiLay) PojoConverter.convertToDataGroup( etikett, DtaEtiLay.class );

            // und jetzt messagen
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtlReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtlResp);

            req.getPKeyZeile(0).copyFrom(etl.pKey);
            req.getDataZeile(0).copyFrom(etl.data);

            // Same put and read-back as saveEtikettenTyp. etikett is replaced by the stored
            // record, so the positions below take their key fields from what was actually saved.
            anfragen3(user.getUserid(), "ETLPUT", etikett.getId()==null ? "IWRT" : "IUPD", req, resp );

            // refetch
            etikett = etikett.getId()==null
                            ? (EtikettenLayout) SQLHelper.selectSearchKey(getSql(), etikett, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY")
                            : (EtikettenLayout) PojoConverter.convertToPojo(resp.data, etikett);


            // und jetzt noch positionen speichern, wenn angegeben
            if( positions != null ) {
                // Holds how many old positions were deleted; it is only used for the journal text
                // when the new list is empty.
                int count = 0;
                // erst mal plattmachen
                EtikettenPosition search2 = new EtikettenPosition();
                search2.setMandant(etikett.getMandant());
                search2.setBuckr(etikett.getBuckr());
                search2.setEtityp(etikett.getEtityp());
                search2.setEtilay(etikett.getEtilay());
                // Positions are replaced, not merged: all existing rows of the layout are deleted
                // before the new list is inserted. A null list leaves the stored positions as they
                // are, and an empty list deletes them all.
                count = SQLHelper.deleteSearchKey(getSql(), search2, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY");

                if( !positions.isEmpty() ) {
                    for( EtikettenPosition pos : positions ) {
                        // Each position is inserted as a new row, so its id is cleared. Its key
                        // fields are overwritten with the layout's, which binds every entry to
                        // this layout whatever keys it carried.
                        pos.setId(null);
                        pos.setMandant(etikett.getMandant());
                        pos.setBuckr(etikett.getBuckr());
                        pos.setEtityp(etikett.getEtityp());
                        pos.setEtilay(etikett.getEtilay());

                        try {
                            // The formula is checked before each insert; the first invalid formula
                            // or failed insert stops the loop and the method.
                            checkEtikettenPositionFormel( user, pos );
                            SQLHelper.insert(getSql(), pos);
                        } catch( SQLRuntimeException e ) {
                            // A duplicate-key error becomes a validation error on field "xpos"
                            // naming the x/y pair. Any other SQL error is rethrown unchanged.
                            if( getSql().isDuplicateKey(e) ) {
                                throw new ServiceValidationException("Position " + pos.getXpos()+"/"+pos.getYpos() + " existiert bereits.", "xpos");
                            } else {
                                throw e;
                            }
                        }
                    }

                    // One journal entry counts the positions that were written.
                    serviceProvider.getJournalService().log("ETPPUT", "IWRT",
                            etikett.getMandant(), etikett.getBuckr(), user, null, null, 0,
                            positions.size()+" Darstellungselemente geändert." );
                } else if( count > 0 ) {
                    // When the list was empty, only a non-zero deletion count is logged; with no
                    // rows deleted and none written, nothing goes to the journal.
                    serviceProvider.getJournalService().log("ETPPUT", "IWRT",
                            etikett.getMandant(), etikett.getBuckr(), user, null, null, 0,
                            count+" Darstellungselemente gelöscht." );
                }
            }

            return etikett;
        } catch( ServiceException se ) {
            throw se;
        } catch( Exception e ) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    @SneakyThrows
    public EtikettenPosition saveEtikettenPosition(User user, EtikettenPosition pos) {
        // gibt es den etityp/etilay dazu
        EtikettenLayout search = new EtikettenLayout();
        // The position's layout must exist under the same four key parts before anything else is
        // done.
        search.setMandant( pos.getMandant() );
        search.setBuckr( pos.getBuckr() );
        search.setEtityp( pos.getEtityp() );
        search.setEtilay( pos.getEtilay() );
        if( countPojos(search, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY", false) == 0 ) {
            throw new ServiceException("Etikettenlayout " + pos.getEtilay() + " nicht vorhanden.");
        }

        // Formel prüfen
        checkEtikettenPositionFormel( user, pos );

        // Put and read-back as for types and layouts; a new position is read back by its six-part
        // key including x/y.
        try {
            // POJO in DTA verwandeln
            DtaEtiPos dta = (DtaEtiPos) PojoConverter.convertToDataGroup(pos, DtaEtiPos.class);

            // und jetzt messagen
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtpReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtpResp);

            req.getPKeyZeile(0).copyFrom(dta.pKey);
            req.getDataZeile(0).copyFrom(dta.data);

            anfragen3(user.getUserid(), "ETPPUT", pos.getId()==null ? "IWRT" : "IUPD", req, resp);

            // refetch
            return pos.getId()==null
                    ? (EtikettenPosition) SQLHelper.selectSearchKey(getSql(), pos, "SKEY_MANDANT_BUCKR_ETITYP_ETILAY_XPOS_YPOS")
                    : (EtikettenPosition) PojoConverter.convertToPojo(resp.data, pos);
        } catch( ServiceException se ) {
            throw se;
        } catch( Exception e ) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Boolean deleteEtikettenTyp(User user, EtikettenTyp etikettenTyp, boolean remove) throws ServiceException {
        // Sends the type with action "ADEL" when remove is true and "IDEL" otherwise. Success
        // returns true; every failure throws.
        try {
            // POJO in DTA verwandeln
            DtaEtiTyp dta = (DtaEtiTyp) PojoConverter.convertToDataGroup( etikettenTyp, DtaEtiTyp.class );

            // und jetzt messagen
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEttReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEttResp);

            req.getPKeyZeile(0).copyFrom(dta.pKey);
            req.getDataZeile(0).copyFrom(dta.data);

            anfragen3(user.getUserid(), "ETTPUT", remove ? "ADEL" : "IDEL", req, resp );

            return true;
        } catch( ServiceException e ) {
            throw e;
        } catch( Exception e ) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Boolean deleteEtikettenLayout(User user, EtikettenLayout etikett) throws ServiceException {
        // Only the layout row is sent with "IDEL"; its positions are not touched by this method.
        try {
            // POJO in DTA verwandeln
            DtaEtiLay etl = (DtaEtiLay) PojoConverter.convertToDataGroup( etikett, DtaEtiLay.class );

            // und jetzt messagen
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtlReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtlResp);

            req.getPKeyZeile(0).copyFrom(etl.pKey);
            req.getDataZeile(0).copyFrom(etl.data);

            anfragen3(user.getUserid(), "ETLPUT", "IDEL", req, resp );

            return true;
        } catch( ServiceException e ) {
            throw e;
        } catch( Exception e ) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public Boolean deleteEtikettenPosition(User user, EtikettenPosition pos) throws ServiceException {
        // Deletes a single position through the ETPPUT message with action "IDEL".
        try {
            // POJO in DTA verwandeln
            DtaEtiPos dta = (DtaEtiPos) PojoConverter.convertToDataGroup(pos, DtaEtiPos.class);

            // und jetzt messagen
            B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putEtpReq);
            B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putEtpResp);

            req.getPKeyZeile(0).copyFrom(dta.pKey);
            req.getDataZeile(0).copyFrom(dta.data);

            anfragen3(user.getUserid(), "ETPPUT", "IDEL", req, resp );

            return true;
        } catch( ServiceException e ) {
            throw e;
        } catch( Exception e ) {
            throw new ServiceException(B2Protocol.getInstance().error(e));
        }
    }

    @SneakyThrows
    private void checkEtikettenPositionFormel( User user,
                                               EtikettenPosition pos ) {
        // The Buchungskreis is loaded from the position's own mandant and buckr, so those fields
        // must be set before this is called.
        Buchungskreis bk = serviceProvider.getMandantenService().getBuchungskreis(user, pos.getMandant(), pos.getBuckr());

        // freifeldliste holen
        Map<String, Freifeld> freifelder = serviceProvider.getFreifeldDefService().getFreifeldList( user,
                        bk.getMandant(), bk.getBuckr(),
                        null, null, null).stream()
                .collect(Collectors.toMap(
                        Freifeld::getName,
                        f -> f,
                        (f1,f2) -> f1,
                        TreeMap::new));

        // Variablenliste
        Map<String, Object> vars = new HashMap<>();
        // The placeholders the default positions use (@BARCODE, @KOPF, @FUSS, @DUPLIKAT) are given
        // as empty strings. This lets a formula such as "(laenge(@DUPLIKAT)=0) ? @FUSS :
        // @DUPLIKAT" be checked without real label data.
        vars.put("@BARCODE", "");
        vars.put("@KOPF", "");
        vars.put("@FUSS", "");
        vars.put("@DUPLIKAT", "");

        // Ergebnisfeld
        FreifeldDef ergebnisDef = new FreifeldDef();
        // The result field has an empty name; only its type, length, category and formula matter
        // to the check.
        ergebnisDef.setName("");
        ergebnisDef.setDatatyp("Text");
        ergebnisDef.setLen(255);
        ergebnisDef.setKategorie("Formel");
        ergebnisDef.setFormel(pos.getFormel());
        Freifeld ergebnis = new Freifeld(ergebnisDef, null);

        FormelParserNG.checkFormel(ergebnis,
                freifelder, vars,
                new FormelFunctionsNG(serviceProvider, user, bk));
    }

    /**
     * Checks a list of positions before saving, without writing anything: duplicates and formula
     * errors throw, and an empty list returns true.
     */
    @Override
    @SneakyThrows
    public Boolean checkEtikettenPositionen(User user, List<EtikettenPosition> positionen) {
        // Position als (x << 16) + y, um doppelte Positionen zu erkennen
        TreeSet<Integer> ergebnisMenge = new TreeSet<>();
        for( EtikettenPosition pos : positionen ) {
            // Each x/y pair is folded into one int: x=3, y=5 gives 3·65536+5 = 196613. Pairs stay
            // distinct only while ypos lies in 0..65535. The formula is checked only for a pair's
            // first occurrence, and a repeated pair throws at once.
            if( ergebnisMenge.add((pos.getXpos()<<16) + pos.getYpos()) ) {
                checkEtikettenPositionFormel( user, pos );
            } else {
                throw new ServiceValidationException("Position " + pos.getXpos()+"/"+pos.getYpos() + " existiert bereits.", "xpos");
            }
        }
        return true;
    }

    /**
     * Builds one "0000" type for each built-in BarcodeLayout, copying paper size, margins, grid
     * and spacing. Mandant and id stay unset.
     */
    private List<EtikettenTyp> getAllDefaultEtikettenTypen() {
        List<EtikettenTyp> layouts = new ArrayList<>();
        BarcodeLayout.getLayouts().forEach(barcodeLayout -> {
            EtikettenTyp etiTyp = new EtikettenTyp();
            etiTyp.setBuckr("0000");
            etiTyp.setEtityp(barcodeLayout.getName());
            etiTyp.setBezeichnung(barcodeLayout.getBeschreibung());
            etiTyp.setPapierbreite(barcodeLayout.getPapierBreite());
            etiTyp.setPapierhoehe(barcodeLayout.getPapierHoehe());
            // Orientation 1 maps to "H"; any other value maps to "Q".
            etiTyp.setPapierausrichtung(barcodeLayout.getOrientation() == 1 ? "H" : "Q");
            etiTyp.setPapierrandoben(barcodeLayout.getRandOben());
            etiTyp.setPapierrandunten(barcodeLayout.getRandUnten());
            etiTyp.setPapierrandlinks(barcodeLayout.getRandLinks());
            etiTyp.setPapierrandrechts(barcodeLayout.getRandRechts());
            etiTyp.setAnzahlspalten(barcodeLayout.getColumns());
            etiTyp.setAnzahlzeilen(barcodeLayout.getRows());
            etiTyp.setEtikettenzeilenabstand(barcodeLayout.getRowAbstand());
            etiTyp.setEtikettenspaltenabstand(barcodeLayout.getColAbstand());
            etiTyp.setVeraenderbar(barcodeLayout.isVeraenderbar());
            layouts.add(etiTyp);
        });
        return layouts;
    }

    /**
     * Builds layouts from the default types. A layout containing UNVERAENDERBAR gets a single
     * fixed "Standard" layout; every other one gets "Standard" and "ohne Barcode". For example, 5
     * types with 2 fixed ones give 2 + 3·2 = 8 layouts.
     */
    private List<EtikettenLayout> getAllDefaultEtikettenLayouts() {
        List<EtikettenLayout> result = new ArrayList<>();
        List<EtikettenTyp> etiTypen = getAllDefaultEtikettenTypen();

        etiTypen.forEach(etikettenTyp -> {
            // getLayout is called with the name that getAllDefaultEtikettenTypen took from the
            // same layout list, so each name is found.
            BarcodeLayout barcodeLayout = BarcodeLayout.getLayout(etikettenTyp.getEtityp());
            EtikettenLayout l = new EtikettenLayout();
            l.setBuckr("0000");
            l.setEtityp(etikettenTyp.getEtityp());
            l.setInvetikett(barcodeLayout.contains(DruckerTyp.INVENTARBARCODE));
            l.setRaumetikett(barcodeLayout.contains(DruckerTyp.RAUMBARCODE));
            if( barcodeLayout.contains(DruckerTyp.UNVERAENDERBAR) ) {
                l.setVeraenderbar(false);
                l.setEtilay("Standard");
                l.setBezeichnung(barcodeLayout.getBeschreibung());
                result.add(l);
            } else {
                l.setVeraenderbar(true);
                l.setEtilay("Standard");
                l.setBezeichnung("Etikett mit Barcode");
                result.add(l);

                // l is already in result, so it is cloned before the name changes; editing it in
                // place would rename the "Standard" entry as well.
                l = (EtikettenLayout)PojoHelper.createPojoClone(l);
                l.setEtilay("ohne Barcode");
                l.setBezeichnung("Etikett ohne Barcode");
                result.add(l);
            }
        });
        return result;
    }

    private List<EtikettenPosition> getAllDefaultEtikettenPositionen() {
        List<EtikettenPosition> result = new ArrayList<>();

        List<EtikettenLayout> layouts = getAllDefaultEtikettenLayouts();

        layouts.forEach(etikettenLayout -> {
            int schriftgroesse=9;
            int x=0;
            int y=0;

            // "@Datei" takes no paper geometry. Its position, width, alignment and size all come
            // from x, which is 0, and its font is empty.
            if( etikettenLayout.getEtityp().equals("@Datei") ) {
                EtikettenPosition e = new EtikettenPosition();
                e.setBuckr("0000");
                e.setEtityp(etikettenLayout.getEtityp());
                e.setEtilay(etikettenLayout.getEtilay());
                e.setXpos(x);
                e.setYpos(y);
                e.setBreite(x);
                e.setAusrichtung(x);
                e.setSchrift("");
                e.setGroesse(x);
                e.setFett(false);
                e.setKursiv(false);
                e.setUnterstrichen(false);
                e.setFormel("@BARCODE");
                result.add(e);
            } else {
                BarcodeLayout layout = BarcodeLayout.getLayout(etikettenLayout.getEtityp());
                // Usable label width: paper width minus left and right margin minus the gaps
                // between columns, divided by the column count with integer division, then minus
                // the label's left margin. With 2100, margins 100 each, 3 columns, gap 50 and
                // label margin 20: (2100−200−100)/3 = 600, then 580.
                int w = (layout.getPapierBreite() - layout.getRandLinks() - layout.getRandRechts() - ((layout.getColumns() - 1) * layout.getColAbstand())) / layout.getColumns();
                w -= layout.getEtikettRandLinks();
                // The header is placed at the label's top-left inner margin, bold, in size
                // schriftgroesse (9).
                if( !layout.contains(DruckerTyp.UNVERAENDERBAR) ) {
                    EtikettenPosition ep1 = new EtikettenPosition();
                    ep1.setBuckr("0000");
                    ep1.setEtityp(etikettenLayout.getEtityp());
                    ep1.setEtilay(etikettenLayout.getEtilay());
                    ep1.setXpos(layout.getEtikettRandLinks());
                    ep1.setYpos(layout.getEtikettRandOben());
                    ep1.setBreite(w);
                    ep1.setAusrichtung(1);
                    ep1.setSchrift("Arial");
                    ep1.setGroesse(schriftgroesse);
                    ep1.setFett(true);
                    ep1.setKursiv(false);
                    ep1.setUnterstrichen(false);
                    ep1.setFormel("@KOPF");
                    result.add(ep1);

                    // "Standard" puts the value twice: as a barcode 70 below the top, and as small
                    // size-8 text 100 below.
                    if( etikettenLayout.getEtilay().equals("Standard") ) {
                        EtikettenPosition barcodePos = new EtikettenPosition();
                        barcodePos.setBuckr("0000");
                        barcodePos.setEtityp(etikettenLayout.getEtityp());
                        barcodePos.setEtilay(etikettenLayout.getEtilay());
                        barcodePos.setXpos(layout.getEtikettRandLinks());
                        barcodePos.setYpos(layout.getEtikettRandOben() + 70);
                        barcodePos.setBreite(w);
                        barcodePos.setAusrichtung(1);
                        barcodePos.setSchrift("Barcode");
                        // The barcode size is 20 when getSchriftBarcode() returns 99 and 22
                        // otherwise.
                        barcodePos.setGroesse(layout.getSchriftBarcode() == 99 ? 20 : 22);
                        barcodePos.setFett(false);
                        barcodePos.setKursiv(false);
                        barcodePos.setUnterstrichen(false);
                        barcodePos.setFormel("@BARCODE");
                        result.add(barcodePos);

                        barcodePos = new EtikettenPosition();
                        barcodePos.setBuckr("0000");
                        barcodePos.setEtityp(etikettenLayout.getEtityp());
                        barcodePos.setEtilay(etikettenLayout.getEtilay());
                        barcodePos.setXpos(layout.getEtikettRandLinks());
                        barcodePos.setYpos(layout.getEtikettRandOben() + 100);
                        barcodePos.setBreite(w);
                        barcodePos.setAusrichtung(1);
                        barcodePos.setSchrift("Arial");
                        barcodePos.setGroesse(8);
                        barcodePos.setFett(false);
                        barcodePos.setKursiv(false);
                        barcodePos.setUnterstrichen(false);
                        barcodePos.setFormel("@BARCODE");
                        result.add(barcodePos);
                    } else {
                        // ohne Barcode: Barcodewert als Text
                        EtikettenPosition textPos = new EtikettenPosition();
                        textPos.setBuckr("0000");
                        textPos.setEtityp(etikettenLayout.getEtityp());
                        textPos.setEtilay(etikettenLayout.getEtilay());
                        textPos.setXpos(layout.getEtikettRandLinks());
                        textPos.setYpos(layout.getEtikettRandOben() + 80);
                        textPos.setBreite(w);
                        textPos.setAusrichtung(1);
                        textPos.setSchrift("Arial");
                        textPos.setGroesse(13);
                        textPos.setFett(true);
                        textPos.setKursiv(false);
                        textPos.setUnterstrichen(false);
                        textPos.setFormel("@BARCODE");
                        result.add(textPos);
                    }

                    // The footer sits 145 below the top margin; its formula shows @DUPLIKAT and
                    // falls back to @FUSS when @DUPLIKAT is empty.
                    EtikettenPosition ep2 = new EtikettenPosition();
                    ep2.setBuckr("0000");
                    ep2.setEtityp(etikettenLayout.getEtityp());
                    ep2.setEtilay(etikettenLayout.getEtilay());
                    ep2.setXpos(layout.getEtikettRandLinks());
                    ep2.setYpos(layout.getEtikettRandOben() + 145);
                    ep2.setBreite(w);
                    ep2.setAusrichtung(1);
                    ep2.setSchrift("Arial");
                    ep2.setGroesse(schriftgroesse);
                    ep2.setFett(true);
                    ep2.setKursiv(false);
                    ep2.setUnterstrichen(false);
                    ep2.setFormel("(laenge(@DUPLIKAT)=0) ? @FUSS : @DUPLIKAT");
                    result.add(ep2);
                }
            }
        });

        return result;
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public Integer getEtikettenCount(User user, @WebCacheParam Buchungskreis buckr) {
        // Counts the stored rows of all three label classes for the Buchungskreis with the
        // inherited countPojos. The cached result is cleared by any save or delete here.
        return countPojos( buckr, EtikettenTyp.class, EtikettenLayout.class, EtikettenPosition.class );
    }
}
