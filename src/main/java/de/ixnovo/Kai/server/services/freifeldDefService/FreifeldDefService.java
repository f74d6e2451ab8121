/*
 * Declares reading, counting, saving, deleting and bulk importing of FreifeldDef entries, and
 * fetching the Freifeld values built from them, with the acting User passed first in each call.
 */
package de.ixnovo.Kai.server.services.freifeldDefService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import java.util.List;

public interface FreifeldDefService {

    List<FreifeldDef> getAllFreifeldDef(User user, Buchungskreis buckr, boolean sorted);

    /**
     * This overload narrows by HauptTyp and UnterTyp and takes an importFilter flag; its
     * Buchungskreis parameter is named buckrCode but is an object, not a code String.
     */
    List<FreifeldDef> getAllFreifeldDef(User user, Buchungskreis buckrCode, HauptTyp haltyp,
            UnterTyp untyp, boolean importFilter);

    /**
     * Liefert die Freifelder zu den FreifeldDefs.
     */
    List<Freifeld> getFreifeldList(User user, String buckr, String haupttyp, String untertyp,
            String experten, List<Rubrik> rubriken);

    Integer getFreifelddefCount(User user, Buchungskreis buckr);

    FreifeldDef getFreifeldDef(User user, FreifeldDef freifelddef);

    Boolean deleteFreifeldDef(User user, FreifeldDef freifelddef, boolean global, boolean force);

    FreifeldDef getFreifeldDefById(User user, Long id);

    FreifeldDef saveFreifeldDef(User user, FreifeldDef freifelddef, boolean global)
			throws ServiceException;

	/**
	 * A bulk save driven by ImportMode; unlike saveFreifeldDef, it returns nothing and declares no
	 * checked exception.
	 */
	void saveFreifeldDefList(User user, Buchungskreis buckr, ImportMode importMode, List<FreifeldDef> freifeldDefList);

}
