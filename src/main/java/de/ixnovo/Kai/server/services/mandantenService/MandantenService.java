/*
 * Declares the operations on Mandanten and their Buchungskreise: listings, lookups by name, number
 * or id, saving, deleting, copying and setting a Sperre. Every method takes the acting User as its
 * first argument.
 */
package de.ixnovo.Kai.server.services.mandantenService;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.ManCopyFlags;

import java.util.List;

public interface MandantenService {
    /**
     * Only deleteBuchungskreis, saveBuchungskreis and saveMandant declare checked exceptions;
     * every other method declares none.
     */
    Boolean deleteBuchungskreis(User user, Buchungskreis buchungskreis) throws ServiceException;
    /**
     * deleteMandant and copyMandant both take an includingBuckrs flag and a ProgressListener;
     * copyMandant also takes an array of ManCopyFlags.
     */
    Boolean deleteMandant(User user, Mandant mandant, boolean record, boolean includingBuckrs, ProgressListener progressListener);
    Mandant copyMandant(User user, Mandant sourceMandant, Mandant targetMandant, boolean includingBuckrs, ManCopyFlags[] copyFlags, ProgressListener progressListener);
    /**
     * ManBuckrMode is passed as byNummer to three listing methods and as mode to
     * getAllBuchungskreiseWithParams.
     */
    List<Buchungskreis> getAllBuchungskreise(User user, ManBuckrMode byNummer);
    List<Buchungskreis> getAllBuchungskreisePerMandant(User user, Mandant mandant, ManBuckrMode byNummer);
    List<Buchungskreis> getAllBuchungskreiseWithParams(User user, ManBuckrMode mode);
    List<Mandant> getAllMandanten(User user, ManBuckrMode byNummer);
    Buchungskreis getBuchungskreis(User user, String number, String mandantName);
    Buchungskreis getBuchungskreisById(User user, Long id);
    Buchungskreis getBuchungskreisParams(User user, Buchungskreis bk);
    Mandant getMandant(User user, String name);
    Mandant getMandantById(User user, Long id);
    Integer getMandantCount(User user, Mandant mandant);
    Buchungskreis saveBuchungskreis(User user, Buchungskreis buchungskreis) throws DatabaseException, ServiceValidationException;
    Mandant saveMandant(User user, Mandant mandant) throws ServiceException;
    Mandant setSperre(User user, Mandant mandant, String sperre);
}
