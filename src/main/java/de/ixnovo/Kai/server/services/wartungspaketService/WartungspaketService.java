package de.ixnovo.Kai.server.services.wartungspaketService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Wartungspaketservice
 */
public interface WartungspaketService {
	/**
	 * @param anmeldeuser der Benutzer
	 * @param targetMandant der Mandant
	 * @return die Liste der Wartungspakete
	 */
	public List<Wartungspaket> getAllWartungspakete(User anmeldeuser, Mandant targetMandant) throws ServiceException;

	/**
	 * Lösche ein existierenden Wartungspaket
	 * 
	 * @param anmeldeUser der Benutzer
	 * @param paket das Paket
	 * @return true, wenn erfolgreich
	 */
	Boolean deleteWartungspaket(User anmeldeUser, Wartungspaket paket) throws ServiceException;

	/**
	 * Lade ein existierenden Wartungspaket
	 * 
	 * @param anmeldeuser der Benutzer
	 * @param targetMandant der Mandant
	 * @param filename der Dateiname
	 * @param in der Input-Stream
	 * @return Wartungspaket wenn erfolgreich
	 */
	Wartungspaket uploadWartungspaket(User anmeldeuser, Mandant targetMandant, String filename, InputStream in) throws ServiceException;
	
	/**
	 * Download ein existierenden Wartungspaket.
	 * 
	 * @param anmeldeUser der Benutzer
	 * @param wartungspaket das Paket
	 * @param out der Ausgabestream
	 */
	void streamWartungspaket(User anmeldeUser, Wartungspaket wartungspaket, OutputStream out) throws ServiceException;
}
