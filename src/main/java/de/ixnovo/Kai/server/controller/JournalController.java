/*
 * Exposes read-only journal endpoints for searching, counting and detail lookup. Each one passes
 * the authenticated user and its query filters straight to the JournalService from
 * ServiceProvider.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.pojo.Journal;
import de.ixnovo.Kai.pojo.JournalDetail;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("${api.base.path}/journal")
@RestController
public class JournalController extends AbstractKaiControllerImpl {
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * A positive kAction is first resolved to a journal entry, which the search receives as a
     * reference. A null or non-positive kAction passes null.
     */
    @GetMapping("/search")
    public List<Journal> search(@AuthenticationPrincipal User user, String tagesdatum, String cBenutzerId, String ipAddress, String progname, Long kBiller, Long kVertrag, String aktionskz, Long kAction, Integer limit) {
        Journal readOne = null;
        if (kAction != null && kAction > 0) {
            readOne = serviceProvider.getJournalService().getJournalById(user, kAction);
        }

        return serviceProvider.getJournalService().search(user, tagesdatum, cBenutzerId, ipAddress, progname, kBiller, kVertrag, aktionskz, readOne, limit);
    }

    /**
     * The journal entry is loaded by id first, and its details are then read for that entry.
     */
    @GetMapping("/getDetails")
    public List<JournalDetail> getDetails(@AuthenticationPrincipal User user, Long kJournal) {
        final Journal readOne = serviceProvider.getJournalService().getJournalById(user, kJournal);
        return serviceProvider.getJournalService().getDetails(user, readOne);
    }

    /**
     * Takes the same filters as search, except kAction and limit.
     */
    @GetMapping("/count")
    public Integer count(@AuthenticationPrincipal User user, String tagesdatum, String cBenutzerId, String ipAddress, String progname, Long kBiller, Long kVertrag, String aktionskz) throws DatabaseException {
        return serviceProvider.getJournalService().count(user, tagesdatum, cBenutzerId, ipAddress, progname, kBiller, kVertrag, aktionskz);
    }
}
