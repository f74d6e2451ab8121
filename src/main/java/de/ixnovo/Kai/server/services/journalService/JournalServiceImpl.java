/*
 * Reads journal rows with SQL built from optional filters and hands every log write to a
 * JournalWorker. The worker is created lazily on first use and shut down when the bean is
 * destroyed. search and count share buildWhereString, which appends one clause per given filter
 * and pushes its bind values onto the caller's list in the same order, so placeholders and params
 * line up. search then adds a condition built from a Journal pattern and the fixed order
 * zeitstempel desc, and wraps the query in the limit-dependent prefix and suffix.
 */
package de.ixnovo.Kai.server.services.journalService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.JournalWorker;
import de.ixnovo.Kai.pojo.Journal;
import de.ixnovo.Kai.pojo.JournalDetail;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.spring.SQLHelper;

import jakarta.annotation.PreDestroy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class JournalServiceImpl extends AbstractKaiServiceImpl implements JournalService {
    /**
     * Stays null until the first getJw call; destroy relies on that to skip shutdown when nothing
     * was logged.
     */
    private JournalWorker jw;

    /**
     * synchronized so that concurrent first log calls create only one worker.
     */
    public synchronized JournalWorker getJw() {
        if (jw == null) {
            jw = new JournalWorker(getSql());
        }
        return jw;
    }

    /**
     * Runs when the container destroys the bean; the null check covers a bean that never logged.
     */
    @PreDestroy
    public void destroy() {
        if (jw != null) {
            jw.shutdown();
        }
    }

    @Override
    public Journal getJournalById(User user, Long id) {
        return (Journal)getPojoById(id, Journal.class);
    }

    @Override
    public List<Journal> search(User user, String mandant, String haushalt, String userId, String tac, Long from, Long to, String msg, Journal searchPattern, Integer limit) {
        StringBuilder sb = new StringBuilder();
        sb.append("select");
        sb.append(getSql().getSelectPrefix(limit));
        sb.append(SQLHelper.createSelectString(Journal.class));
        sb.append("from journal");
        List<Object> params = new ArrayList<>();
        // The filter values enter params first, matching their placeholders, which precede the
        // pattern condition in the SQL.
        StringBuilder where = buildWhereString(params, mandant, haushalt, userId, tac, from, to, msg);
        sb.append(where);
        List<String> orderBy = Arrays.asList("zeitstempel desc");

        // Search-Pattern
        if (searchPattern != null) {
            // buildWhereString returns an empty builder when no filter is set, so the pattern
            // condition must bring its own where.
            if (where.length() > 0) {
                sb.append(" and ");
            } else {
                sb.append(" where ");
            }
            sb.append(SQLHelper.buildTokenWhere(searchPattern, orderBy));
        }
        sb.append(getSql().getSelectSuffix(SQLHelper.getOrderString(orderBy), limit));

        // This line runs even when searchPattern is null, so buildTokenParams then receives null.
        // Its values follow the filter values because the pattern condition follows the filter
        // clauses.
        params.addAll(SQLHelper.buildTokenParams(searchPattern, orderBy));

        return (List<Journal>) SQLHelper.selectAll(getSql(), sb.toString(), params, Journal.class);
    }

    @Override
    public Integer count(User user, String mandant, String haushalt, String userid, String tac, Long datumVon, Long datumBis, String msg) throws DatabaseException {
        int count = 0;
        List<Object> params = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Uses the same where builder as search but no pattern and no limit.
        sb.append("select count(*) from journal");
        sb.append(buildWhereString(params, mandant, haushalt, userid, tac, datumVon, datumBis, msg));
        try {
            ResultSet rs = getSql().executeQuery(sb.toString(), params.toArray());
            try {
                // A result set with no row yields 0.
                count = rs.next() ? rs.getInt(1) : 0;
            } finally {
                // Closing in finally releases the result set even if reading the count fails.
                getSql().close(rs);
            }
        } catch (SQLException | ParseException ex) {
            // Both exceptions that executeQuery can raise are rethrown as the declared
            // DatabaseException.
            throw new DatabaseException(ex);
        }
        return count;
    }

    /**
     * Every clause ends in "and ", and each adds its bind values to params in clause order. The
     * caller's list is changed in place, so it must be the list later bound to the statement.
     */
    private StringBuilder buildWhereString(List<Object> params, String mandant, String haushalt, String userid, String tac, Long datumVon, Long datumBis, String msg) {
        StringBuilder sb = new StringBuilder();

        // Null, empty and whitespace-only strings all skip the filter.
        if (!Optional.ofNullable(mandant).orElse("").isBlank()) {
            sb.append("mandant=? and ");
            params.add(mandant);
        }
        if (!Optional.ofNullable(haushalt).orElse("").isBlank()) {
            sb.append("haushalt=? and ");
            params.add(haushalt);
        }
        if (!Optional.ofNullable(userid).orElse("").isBlank()) {
            sb.append("userid=? and ");
            params.add(userid);
        }
        // tac is compared with the values of Const.tacTextMapping, and each key whose text equals
        // it becomes an OR alternative. Two matching keys give (tac=? or tac=?) with both keys
        // bound. If no text matches, the tac filter is dropped entirely rather than matching
        // nothing.
        if (!Optional.ofNullable(tac).orElse("").isBlank()) {
            StringBuffer tacBuffer = new StringBuffer();
            for (Map.Entry<String, String> e : Const.tacTextMapping.entrySet()) {
                if (e.getValue().equals(tac)) {
                    tacBuffer.append("tac=? or ");
                    params.add(e.getKey());
                }
            }
            if (tacBuffer.length() > 0) {
                // Cutting the last three characters removes the final "or ", leaving "tac=? or
                // tac=? " before the closing parenthesis.
                sb.append("(").append(tacBuffer.substring(0, tacBuffer.length() - 3)).append(") and ");
            }
        }
        // Both date bounds are inclusive and compared as Long values on zeitstempel.
        if (datumVon != null) {
            sb.append("zeitstempel>=? and ");
            params.add(datumVon);
        }
        if (datumBis != null) {
            sb.append("zeitstempel<=? and ");
            params.add(datumBis);
        }
        if (!Optional.ofNullable(msg).orElse("").isBlank()) {
            sb.append("msg like ? and ");
            // Wrapping msg in % makes a substring match; a % or _ inside msg also acts as a LIKE
            // wildcard.
            params.add("%" + msg + "%");
        }
        if (sb.length() > 0) {
            // prefix with where, remove trailing "and "
            sb.insert(0, " where ");
            // For example, "mandant=? and " becomes " where mandant=? and ", and removing four
            // characters drops "and ", leaving " where mandant=? " with a trailing blank.
            sb.delete(sb.length() - 4, sb.length());
        }
        return sb;
    }


    @Override
    public List<JournalDetail> getDetails(User user, Journal journal) {
        // journal must not be null. Its mandant, buckr and zeitstempel form the lookup key for the
        // named search key below.
        JournalDetail pattern = new JournalDetail();
        pattern.setMandant(journal.getMandant());
        pattern.setBuckr(journal.getBuckr());
        pattern.setZeitstempel(journal.getZeitstempel());

        List<JournalDetail> result = SQLHelper.selectAllSearchKey(getSql(), pattern, "SKEY_MANDANT_BUCKR_ZEITSTEMPEL");

        return result;

    }

    @Override
    public void log(String tac, String aktion, User user, int status, String msg) {
        // Writes the entry with null mandant, buckr and before and after state.
        getJw().write(tac, aktion, null, null, user, null, null, status, msg);
    }

    @Override
    public void log(String tac, String aktion, User user, MaBu before, MaBu after, int status, String msg) {
        String mandant = null;
        String buckr = null;
        // mandant and buckr come from after when it is present, otherwise from before, otherwise
        // they stay null. For example, a call with only before still records that object's mandant
        // and buckr.
        mandant = after != null ? after.getMandant() : (before != null ? before.getMandant() : null);
        if (after != null) {
            buckr = after.getBuckr();
        } else if (before != null) {
            buckr = before.getBuckr();
        }
        getJw().write(tac, aktion, mandant, buckr, user, before, after, status, msg);
    }

    @Override
    public void log(String tac, String aktion, String mandant, String buckr, User user, Object before, Object after, int status, String msg) {
        // Passes everything to the worker unchanged, with no derivation of mandant or buckr.
        getJw().write(tac, aktion, mandant, buckr, user, before, after, status, msg);

    }
}
