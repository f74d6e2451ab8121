/*
 * Implements the Haupttyp and Untertyp service on top of the inherited lookup helpers, SQLHelper
 * and a put-message channel. Reads go through id lookups or named search keys and are cached in
 * the TYPEN cache, keyed on all arguments including the user. Saves and deletes first convert the
 * pojo into a data group. They copy its key and data into row 0 of a put message and send it
 * through anfragen3 under the user's id. Each of them clears the whole TYPEN cache when it returns
 * normally, so later reads see the change.
 */
package de.ixnovo.Kai.server.services.typService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.UnterTyp;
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

@CacheConfig(cacheNames="TYPEN")
@Primary
@Service
public class TypServiceImpl extends AbstractKaiServiceImpl implements TypService {

	/**
	 * The cache key includes the User, so the same id asked for with unequal User arguments is
	 * stored under separate entries.
	 */
	@Override
	@Cacheable
	public HauptTyp getHaupttypById(User user, Long id) {
		return getPojoById(id, HauptTyp.class);
	}

	@Override
	@Cacheable
	public UnterTyp getUntertypById(User user, Long id) {
		return getPojoById(id, UnterTyp.class);
	}
	
	/**
	 * Lies ein Haupttyp
	 */
	@Override
	@Cacheable
	public HauptTyp getHaupttyp(User user, Buchungskreis bk, String haupttyp) {
		// Fills a fresh HauptTyp with only Mandant and Buckr from bk plus the given code, and
		// getPojoByName looks it up under SKEY_MANDANT_BUCKR_HT. A null bk throws
		// NullPointerException here.
		HauptTyp ht = new HauptTyp();
		ht.setMandant(bk.getMandant());
		ht.setBuckr(bk.getBuckr());
		ht.setHaupttyp(haupttyp);
		return (HauptTyp) getPojoByName(ht, "SKEY_MANDANT_BUCKR_HT");
	}
	
	/**
	 * Lies einen Untertyp
	 */
	@Override
	@Cacheable
	public UnterTyp getUntertyp(User user, Buchungskreis buchungskreis, String haupttyp, String untertyp) {
		// Same probe approach as getHaupttyp, one field deeper: Mandant and Buckr come from the
		// Buchungskreis, the two codes from the arguments.
		UnterTyp ut = new UnterTyp();
		ut.setMandant(buchungskreis.getMandant());
		ut.setBuckr(buchungskreis.getBuckr());
		ut.setHaupttyp(haupttyp);
		ut.setUntertyp(untertyp);
		return (UnterTyp) getPojoByName(ut, "SKEY_MANDANT_BUCKR_HT_UT");
	}
	
	@WebCacheMethod
	@Cacheable
	@Override
	public List<HauptTyp> getAllHaupttypen(User user, @WebCacheParam Buchungskreis buchungskreis, boolean recursive) {
		// recursive is passed through unchanged, and because it is part of the cache key,
		// recursive and flat results are cached apart.
		return getAllPojos(buchungskreis, HauptTyp.class, recursive);
	}
	
	@WebCacheMethod
	@Cacheable
	@Override
	public List<UnterTyp> getAllUntertypen(User user, @WebCacheParam Buchungskreis buchungskreis, boolean recursive) {
		return getAllPojos(buchungskreis, UnterTyp.class, recursive);
	}
	
	@Transactional
	@CacheEvict(allEntries = true)
	@Override
	public HauptTyp saveHaupttyp(User user, HauptTyp haupttyp) throws ServiceException {
		try {
			// The response object starts empty. It is read back only on the update path.
			DtaHType dtaHType = (DtaHType) PojoConverter.convertToDataGroup(haupttyp, DtaHType.class);
			B3MessagePutRequest messageRequest = MessageFactory.newPutReq(MessageFactory.putHTypeReq);
			B3MessagePutResponse messageResponse = MessageFactory.newPutResp(MessageFactory.putHTypeResp);
			messageRequest.getPKeyZeile(0).copyFrom(dtaHType.pKey);
			messageRequest.getDataZeile(0).copyFrom(dtaHType.data);
			
			// An absent id marks a new record, sent with IWRT, and any set id means IUPD. For
			// example, id null goes out as IWRT and id 42 as IUPD.
			boolean insert = haupttyp.getId()==null;
			String funktion = insert ? "IWRT" : "IUPD";
			
			anfragen3(user.getUserid(), "HTYPUT", funktion, messageRequest, messageResponse);
			// A new record still has no id, so it is read back from SQL by SKEY_MANDANT_BUCKR_HT
			// using the fields of the passed object. An update instead returns the result of
			// convertToPojo on the response data and the passed haupttyp.
			if (insert) {
				return (HauptTyp) SQLHelper.selectSearchKey(getSql(), haupttyp, "SKEY_MANDANT_BUCKR_HT");				
			}
			return (HauptTyp) PojoConverter.convertToPojo(messageResponse.data, haupttyp);
		} catch (ServiceException e) {
			throw e;			
		} catch (Exception e) {
			throw new ServiceException(B2Protocol.getInstance().error(e));
		}
	}
	
	@Transactional
	@CacheEvict(allEntries = true)
	@Override
	public UnterTyp saveUntertyp(User user, UnterTyp untertyp) throws ServiceException {
		try {
			// Mirrors saveHaupttyp with the DtaUType group, the UTYPUT target and the four-part
			// key SKEY_MANDANT_BUCKR_HT_UT for reading back an inserted record.
			DtaUType dtaUType = (DtaUType) PojoConverter.convertToDataGroup(untertyp, DtaUType.class);
			B3MessagePutRequest messageRequest = MessageFactory.newPutReq(MessageFactory.putUTypeReq);
			B3MessagePutResponse messageResponse = MessageFactory.newPutResp(MessageFactory.putUTypeResp);
			messageRequest.getPKeyZeile(0).copyFrom(dtaUType.pKey);
			messageRequest.getDataZeile(0).copyFrom(dtaUType.data);			
			
			boolean insert = untertyp.getId()==null;
			String funktion = insert ? "IWRT" : "IUPD";

			anfragen3(user.getUserid(), "UTYPUT", funktion, messageRequest, messageResponse);
			if (insert) {
				return (UnterTyp) SQLHelper.selectSearchKey(getSql(), untertyp, "SKEY_MANDANT_BUCKR_HT_UT");				
			}
			return (UnterTyp) PojoConverter.convertToPojo(messageResponse.data, untertyp);
		} catch (ServiceException e) {
			throw e;			
		} catch (Exception e) {
			throw new ServiceException(B2Protocol.getInstance().error(e));
		}
	}

	@Override
	@Transactional
	@CacheEvict(allEntries = true)
	public Boolean deleteHaupttyp(User user, HauptTyp haupttyp, boolean hartgeloescht) throws ServiceException {
		try {
			DtaHType dtaHType = (DtaHType) PojoConverter.convertToDataGroup(haupttyp, DtaHType.class);
			B3MessagePutRequest messageRequest = MessageFactory.newPutReq(MessageFactory.putHTypeReq);
			B3MessagePutResponse messageResponse = MessageFactory.newPutResp(MessageFactory.putHTypeResp);
			messageRequest.getPKeyZeile(0).copyFrom(dtaHType.pKey);
			messageRequest.getDataZeile(0).copyFrom(dtaHType.data);
			
			// The whole data row is sent, not only the key. The flag alone decides between ADEL
			// and IDEL.
			String funktion = hartgeloescht ? "ADEL" : "IDEL";
			
			anfragen3(user.getUserid(), "HTYPUT", funktion, messageRequest, messageResponse);
			// Reaching this line means anfragen3 did not throw, so this method never returns
			// false.
			return true;
		} catch (ServiceException e) {
			throw e;			
		} catch (Exception e) {
			throw new ServiceException(B2Protocol.getInstance().error(e));
		}
	}

	@Override
	@Transactional
	@CacheEvict(allEntries = true)
	public Boolean deleteUntertyp(User user, UnterTyp untertyp, boolean hartgeloescht) throws ServiceException {
		try {
			DtaUType dtaUType = (DtaUType) PojoConverter.convertToDataGroup(untertyp, DtaUType.class);
			B3MessagePutRequest messageRequest = MessageFactory.newPutReq(MessageFactory.putUTypeReq);
			B3MessagePutResponse messageResponse = MessageFactory.newPutResp(MessageFactory.putUTypeResp);
			messageRequest.getPKeyZeile(0).copyFrom(dtaUType.pKey);
			messageRequest.getDataZeile(0).copyFrom(dtaUType.data);
			
			// Same choice as in deleteHaupttyp, sent to UTYPUT instead.
			String funktion = hartgeloescht ? "ADEL" : "IDEL";

			anfragen3(user.getUserid(), "UTYPUT", funktion, messageRequest, messageResponse);
			return true;
		} catch (ServiceException e) {
			throw e;			
		} catch (Exception e) {
			throw new ServiceException(B2Protocol.getInstance().error(e));
		}
	}

	@Override
	@Cacheable
	public Integer getHauptTypCount(User user, Buchungskreis buchungskreis) {
		HauptTyp x = new HauptTyp();
		x.setMandant(buchungskreis.getMandant());
		x.setBuckr(buchungskreis.getBuckr());
		// The third argument is true for every Buckr except "0000". For example, Buckr "1000"
		// gives true and "0000" gives false. A null Buckr throws NullPointerException here.
		return countPojos(x, "SKEY_MANDANT_BUCKR", !buchungskreis.getBuckr().equals("0000"));
	}

	@Override
	@Cacheable
	public Integer getUnterTypCount(User user, Buchungskreis buchungskreis, HauptTyp haupttyp) {
		UnterTyp x = new UnterTyp();
		x.setMandant(buchungskreis.getMandant());
		x.setBuckr(buchungskreis.getBuckr());
		// Only the Haupttyp code of haupttyp is used. Mandant and Buckr come from buchungskreis,
		// not from haupttyp.
		x.setHaupttyp(haupttyp.getHaupttyp());
		return countPojos(x, "SKEY_MANDANT_BUCKR_HT", !buchungskreis.getBuckr().equals("0000"));
	}

	@Override
	@WebCacheMethod
	@Cacheable
	public Integer getTypCount(User user, @WebCacheParam Buchungskreis buchungskreis) {
		// Uses the countPojos overload that takes the Buchungskreis and both pojo classes, unlike
		// the two probe-based counts above.
		return countPojos(buchungskreis, HauptTyp.class, UnterTyp.class);
	}

	@Override
	@Cacheable
	public List<FreifeldDef> getFreifeldDefsOfHaupttyp(User user, HauptTyp haupttyp) {
		FreifeldDef x = new FreifeldDef();
		x.setMandant(haupttyp.getMandant());
		x.setBuckr(haupttyp.getBuckr());
		x.setHaupttyp(haupttyp.getHaupttyp());
		// Same four-part key as the Untertyp lookup below, with the Untertyp part set empty.
		// Mandant and Buckr come from the haupttyp itself, not from a Buchungskreis.
		x.setUntertyp("");
		return SQLHelper.selectAllSearchKey(getSql(), x, "SKEY_MANDANT_BUCKR_HT_UT");
	}

	@Override
	@Cacheable
	public List<FreifeldDef> getFreifeldDefsOfUntertyp(User user, UnterTyp untertyp) {
		FreifeldDef x = new FreifeldDef();
		x.setMandant(untertyp.getMandant());
		x.setBuckr(untertyp.getBuckr());
		x.setHaupttyp(untertyp.getHaupttyp());
		// Here all four key parts come from the given untertyp.
		x.setUntertyp(untertyp.getUntertyp());
		return SQLHelper.selectAllSearchKey(getSql(), x, "SKEY_MANDANT_BUCKR_HT_UT");
	}
	
	@Override
	@Cacheable
	public boolean hasTypInfoDefs(User user, Buchungskreis buchungskreis) {
		// Delegates to the table service of the inherited serviceProvider, passing both
		// identifiers in one call.
		return serviceProvider.getTabellenService().hasInfoDefs(user, buchungskreis, TYP_X, UTYP_X);
	}
		
	@Override
	@Cacheable
	public List<Tabelle> getAllTypInfos(User user, Buchungskreis buchungskreis, boolean recursive) {
		// Same delegation as hasTypInfoDefs with recursive passed on. Because every save and
		// delete here clears the whole TYPEN cache, these cached lists are dropped along with the
		// rest.
		return serviceProvider.getTabellenService().getAllInfos(user, buchungskreis, recursive, TYP_X, UTYP_X);		
	}
}
