/*
 * Declares reading and writing of journal records: lookup by id, filtered search with a matching
 * count, detail rows for one journal, and three log overloads. The overloads differ in how mandant
 * and buckr are supplied: not at all, taken from MaBu objects, or passed explicitly alongside
 * arbitrary before and after objects.
 */
package de.ixnovo.Kai.server.services.journalService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.Journal;
import de.ixnovo.Kai.pojo.JournalDetail;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface JournalService {
    Journal getJournalById(User user, Long id);
    List<Journal> search(User user, String mandant, String haushalt, String userId, String tac, Long from, Long until, String msg, Journal searchPattern, Integer limit);
    Integer count(User user, String mandant, String haushalt, String userid, String tac, Long datumVon, Long datumBis, String msg) throws DatabaseException;
    List<JournalDetail> getDetails(User user, Journal journal);
    void log(String tac, String aktion, User user, int status, String msg);
    void log(String tac, String aktion, User user, MaBu before, MaBu after, int status, String msg);
    void log(String tac, String aktion, String mandant, String buckr, User user, Object before, Object after, int status, String msg);
}
