/*
 * Extends the Word document functions with access to the Rubriken of one Buchungskreis. The call
 * is made for the user the object was created with. getRubriken asks the RubrikService for all of
 * them, passing true as the all flag.
 */
package de.ixnovo.Kai.server.services.documentTemplateService;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;

public class DocFunctions extends de.ixnovo.Office.word.DocFunctions {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;

    public DocFunctions(ServiceProvider serviceProvider, User user, Buchungskreis buckr) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
    }

    public List<Rubrik> getRubriken() {
        return serviceProvider.getRubrikService().getAllRubriken(user,buckr,true);
    }
}
