/*
 * Declares access to AnlTab tableaus, their AnlTabFeldDef field definitions and their AnlTabFormat
 * lists. A tableau is found by key string within a Buchungskreis or by Long id alone. Separate
 * getters return the import, export and dialog tableau of a Buchungskreis. Field definitions are
 * read per tableau and saved or deleted one at a time.
 */
package de.ixnovo.Kai.server.services.anlagenTableauService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlTabFormat;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface AnlagenTableauService {
	List<String> getApplModes(User currentUser, String type);
	
	List<String> getAnlTabFeldUpdateModes(User currentUser, String appl);
	
	List<AnlTab> getAllAnlTabs(User currentUser, Buchungskreis buchungskreis, boolean setFelder);
	
	AnlTab getImportTableau(User currentUser, Buchungskreis buchungskreis);
	AnlTab getExportTableau(User currentUser, Buchungskreis buchungskreis);
	AnlTab getDialogTableau(User currentUser, Buchungskreis buchungskreis);
	
	/**
	 * The string lookup needs a Buchungskreis, while getAnlTabById takes only the Long id. Field
	 * definitions follow the same split, keyed there by applName and fieldName.
	 */
	AnlTab getAnlTab(User currentUser, Buchungskreis buchungskreis, String id);
	AnlTab getAnlTabById(User currentUser, Long id);
	
	AnlTab saveAnlTab(User currentUser, AnlTab anlTab);
	
	AnlTabFeldDef getAnlTabFeldDef(User currentUser, Buchungskreis buchungskreis, String applName, String fieldName);
	AnlTabFeldDef getAnlTabFeldDefById(User currentUser, Long id);
	
	/**
	 * Holt die Feld-Definitionen für das gegebene Tableau.
	 */
	List<AnlTabFeldDef> getAnlTabFeldDefs(User currentUser, Buchungskreis buchungskreis, AnlTab anlTab, String sort, boolean nurSichtbare);
	
	AnlTabFeldDef saveAnlTabFeldDef(User currentUser, AnlTabFeldDef feldDef) throws ServiceException;
	
	/**
	 * The two delete methods declare different checked exceptions, ServiceValidationException here
	 * and ServiceException for deleteAnlTab, so callers must handle each separately.
	 */
	Boolean deleteAnlTabFeldDef(User currentUser, AnlTabFeldDef fddelef) throws ServiceValidationException;
	
	Boolean deleteAnlTab(User currentUser, AnlTab anlTab) throws ServiceException;
	
	List<AnlTabFormat> getAnlTabFormatList(User currentUser, Buchungskreis buchungskreis, AnlTab anlTab);
}
