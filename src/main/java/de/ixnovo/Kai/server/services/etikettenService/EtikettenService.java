/*
 * Declares the operations on label layouts, label positions and label types: listing, lookup by id
 * or by key fields, saving, deleting and counting. Every method takes the acting User first. The
 * list methods narrow their results by Buchungskreis plus a global flag, and the layout and type
 * lists also take a BarcodeMode.
 */
package de.ixnovo.Kai.server.services.etikettenService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;

import java.util.List;

public interface EtikettenService {

    List<EtikettenLayout> getAllEtikettenLayouts(User user, Buchungskreis buckr, boolean global,
            BarcodeMode barcodeMode);

    EtikettenLayout getEtikettenLayoutById(User user, Long id);

    EtikettenLayout getEtikettenLayout(User user, Buchungskreis buckr, String name, String layout);

    List<EtikettenPosition> getEtikettenPositionen(User user, EtikettenLayout layout);

    /**
     * A layout and its positions are passed in one call; checkEtikettenPositionen takes the same
     * List<EtikettenPosition> shape, so a list can be checked before it is saved.
     */
    EtikettenLayout saveEtikettenLayout(User user, EtikettenLayout layout,
            List<EtikettenPosition> epList);

    Boolean deleteEtikettenLayout(User user, EtikettenLayout layout) throws ServiceException;

    /**
     * Damit wird geprüft, ob eine Position in einem Etikettenblatt schon vergeben wurde.
     */
    Boolean checkEtikettenPositionen(User user, List<EtikettenPosition> epList);

    List<EtikettenPosition> getAllEtikettenPositionen(User user, Buchungskreis buckr, boolean global);

    EtikettenPosition getEtikettenPositionById(User user, Long id);

    /**
     * Looks up one position by its key fields: Buchungskreis, name, a type given as a String, and
     * the column and row as plain ints.
     */
    EtikettenPosition getEtikettenPosition(User user, Buchungskreis buckr, String name,
    			String typ, int col, int row);

    EtikettenPosition saveEtikettenPosition(User user, EtikettenPosition etikettenPosition);

    Boolean deleteEtikettenPosition(User user, EtikettenPosition etikettenPosition) throws ServiceException;

    List<EtikettenTyp> getAllEtikettenTypen(User user, Buchungskreis buckr, boolean global,
            BarcodeMode barcodeMode);

    EtikettenTyp getEtikettenTyp(User user, Buchungskreis buckr, String name);

    EtikettenTyp getEtikettenTypById(User user, Long id);

    EtikettenTyp saveEtikettenTyp(User user, EtikettenTyp etikettenTyp) throws ServiceException;

    /**
     * Unlike the other deletes, this one takes an extra delete flag. Like saveEtikettenTyp and the
     * layout and position deletes, it declares ServiceException.
     */
    Boolean deleteEtikettenTyp(User user, EtikettenTyp etikettenTyp, boolean delete) throws ServiceException;

    Integer getEtikettenCount(User user, Buchungskreis buckr);

}
