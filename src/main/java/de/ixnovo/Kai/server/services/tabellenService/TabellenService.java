/*
 * Declares the operations on Tabelle rows, which are addressed by a Buchungskreis and up to six
 * keys. It covers lookup by id or by keys, lists, single values, counts, saving and deleting.
 */
package de.ixnovo.Kai.server.services.tabellenService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface TabellenService {
    Tabelle getTabelleById(User user, Long id);
    Tabelle getTabelle(User user, Tabelle request);
    List<Tabelle> getAllTabellen(User user, Buchungskreis buckr, boolean mitNichtGruppenspezifischen);

    List<Tabelle> getTabellen(User user, Buchungskreis buckr, String key1, String key2, String key3, String key4, String key5);

    /**
     * Returns the daten of the first row matching the given keys, or an empty string when no row
     * matches.
     */
    String getTabellenValue(User user, final Buchungskreis buckr, final String key1, final String key2, final String key3, final String key4, final String key5, final String key6);

    Tabelle saveTabelle(User user, Tabelle tabelle) throws ServiceException;
    /**
     * The global flag selects a different delete mode for the same row.
     */
    Boolean deleteTabelle(User user, Tabelle tabelle, boolean global) throws ServiceException;
    boolean hasInfoDefs(User user, Buchungskreis buckr, String... name);
    List<Tabelle> getAllInfos(User user, Buchungskreis buckr, boolean global, String... names);

    Integer getTabelleCount(User user, Buchungskreis buchungskreis);
}
