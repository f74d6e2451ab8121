/*
 * Declares the read, count, save and delete operations for Haupttypen and their Untertypen. Each
 * operation takes the acting User, and most are also scoped to a Buchungskreis. The implementation
 * in this package caches the reads and clears that cache whenever a save or delete returns
 * normally.
 */
package de.ixnovo.Kai.server.services.typService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface TypService {
	/**
	 * TYP_X and UTYP_X are the two identifiers handed to the table service. hasTypInfoDefs and
	 * getAllTypInfos always pass both of them together.
	 */
	String TYP_X = "TYP-X";
	String UTYP_X = "UTYP-X";

	HauptTyp getHaupttypById(User user, Long id);
	
	UnterTyp getUntertypById(User user, Long id);
	
	HauptTyp getHaupttyp(User user, Buchungskreis bk, String haupttyp);
	
	UnterTyp getUntertyp(User user, Buchungskreis bk, String haupttyp, String untertyp);

	boolean hasTypInfoDefs(User user, Buchungskreis bk);
	
	List<HauptTyp> getAllHaupttypen(User user, Buchungskreis buchungskreis, boolean recursive);
	
	List<UnterTyp> getAllUntertypen(User user, Buchungskreis buchungskreis, boolean recursive);

	List<Tabelle> getAllTypInfos(User user, Buchungskreis buchungskreis, boolean recursive);
	
	HauptTyp saveHaupttyp(User user, HauptTyp haupttyp) throws ServiceException;
	
	UnterTyp saveUntertyp(User user, UnterTyp untertyp) throws ServiceException;
	
	/**
	 * hartgeloescht picks the function code sent with the put message: ADEL when true, IDEL
	 * otherwise. The result is true whenever the call does not throw, so failures reach the caller
	 * only as ServiceException.
	 */
	Boolean deleteHaupttyp(User user, HauptTyp haupttyp, boolean hartgeloescht) throws ServiceException;
	
	Boolean deleteUntertyp(User user, UnterTyp untertyp, boolean hartgeloescht) throws ServiceException;
	
	Integer getHauptTypCount(User user, Buchungskreis buchungskreis);
	
	Integer getUnterTypCount(User user, Buchungskreis buchungskreis, HauptTyp haupttyp);

	Integer getTypCount(User user, Buchungskreis buchungskreis);
	
	List<FreifeldDef> getFreifeldDefsOfHaupttyp(User user, HauptTyp haupttyp);
	
	List<FreifeldDef> getFreifeldDefsOfUntertyp(User user, UnterTyp untertyp);
}
