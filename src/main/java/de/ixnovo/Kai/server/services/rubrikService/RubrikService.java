package de.ixnovo.Kai.server.services.rubrikService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;

import java.util.List;
import java.util.Map;

/**
 * Service for the Rubrik records of a Buchungskreis. The implementation caches its reads, and
 * every save or delete clears the whole cache.
 */
public interface RubrikService {

    Rubrik getRubrikById(User user, Long id);

    Rubrik getRubrik(User user, Buchungskreis buchungskreis, String rubrik);

    /**
     * includeMandVorg is passed unchanged to the generic pojo lookup.
     */
    List<Rubrik> getAllRubriken(User user, Buchungskreis buchungskreis, boolean includeMandVorg);

    Rubrik saveRubrik(User user, Rubrik rubrik) throws DatabaseException, ServiceValidationException;

    /**
     * Returns false if no row was deleted. Throws while any Freifeld definition still names the
     * Rubrik.
     */
    Boolean deleteRubrik(User user, Rubrik rubrik) throws ServiceValidationException;

    Integer getRubrikCount(User user, Buchungskreis buchungskreis);

    /**
     * Berechne den Inhalt des Feldes F_SICHTBAR, welches das Feld {@link Rubrik#fsichtbar}
     * materiell verwendet. Dabei wird eine ermittelte, nicht invalide Formel ausgeführt.
     * @param user angemeldeter Benutzer
     * @param buchungskreis Buchungskreis, von dem die Formel ausgeführt werden soll
     * @param inventar Inventar, welches an die Formel uebergeben werden soll
     * @param rubrik Rubrik, deren fsichtbar-Wert ermittelt werden soll
     * @param freifelder Map mit den vorbelegten Freifeldern.
     * @return den Inhalt des materiellen Feldes der {@link Rubrik#fsichtbar}
     */
    String calcRubrikSichtbarkeit(User user, Buchungskreis buchungskreis, Inventar inventar,
                                  Rubrik rubrik, Map<String, Freifeld> freifelder);

}
