/*
 * Declares the Anlagen operations scoped to a Buchungskreis. They cover a paged search with a
 * matching count and statistics call over the same Suchfelder map, and reading, creating, updating
 * and importing single records. They also give access to Anlbu data and the Spiegel store. Records
 * cross this boundary as maps from field name to value, and every method takes the calling User
 * first.
 */
package de.ixnovo.Kai.server.services.anlagenService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlbuMetaData;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.annotation.AuthenticationPrincipal;

public interface AnlagenService {
	/**
	 * offset selects where the page starts. getAnlagenCount takes the same Buchungskreis and
	 * Suchfelder but no vars, sort column or offset, so it is the call that supplies the total for
	 * paging.
	 */
	List<Map<String, Object>> getAnlagen(User currentUser, Buchungskreis buchungskreis, Map<String, Object> Suchfelder, List<String> vars, String sortierspalte, int offset) throws ServiceException;
	
	Integer getAnlagenCount(User currentUser, Buchungskreis buchungskreis, Map<String, Object> Suchfelder);
	
	Map<String, Object> getStatistik(User currentUser, Buchungskreis buchungskreis, Map<String, Object> Suchfelder);
		
	Map<String, Object> getAnlage(User currentUser, Buchungskreis buchungskreis, Map<String, Object> inv);

	String createAnlage(User currentUser, Buchungskreis buchungskreis, Map<String, Object> daten);

	void updateAnlage(User currentUser, Buchungskreis buchungskreis, Map<String, Object> daten) throws ServiceException;

	void verschrottung(User currentUser, Inventar inv) throws ServiceException;

	void importAnlage(User currentUser, Buchungskreis buchungskreis, Map<String, Object> inv);
	
	AnlbuMetaData getAnlBuMetaData(User currentUser, Buchungskreis buchungskreis);
	
	Map<String, String> getAnlbu(@AuthenticationPrincipal User currentUser, Buchungskreis buchungskreis, String[] tabellen) throws ServiceException;
	
	void clearSpiegelDB(User currentUser, Buchungskreis buchungskreis) throws ServiceException;

	void clearSpiegelTable(User currentUser, Buchungskreis buchungskreis, Map<String, Object> inv) throws ServiceException;

}
