package de.ixnovo.Kai.server.services.mengenEinheitService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

/**
 *****************************************************************************************
 * Beschreibt die Operationen fuer Mengeneinheiten
 * (also kg, l, t...)
 *****************************************************************************************
 *
 */
public interface MengenEinheitService {
    /**
     * Liste aller Mengeneinheiten eines Buchungskreises.
     */
    List<MengenEinheit> getAllMengeneinheiten(User user, Buchungskreis buchungskreis, boolean inclDeleted);

    /**
     * Anzahl der Mengeneinheiten eines Buchungskreises.
     */
    Integer getMengenEinheitCount(User user, Buchungskreis buchungskreis);

    /**
     * Speichern oder Neuanlegen einer Mengeneinheit.
     */
    MengenEinheit saveMengenEinheit(User user, MengenEinheit mengenEinheit) throws ServiceException;

    /**
     * Loeschen der Mengeneinheit
     */
    Boolean deleteMengenEinheit(User user, MengenEinheit mengenEinheit) throws ServiceException;

    /**
     * Liefert eine Mengeneinheit per id
     */
    MengenEinheit getMengeneinheitById(User user, Long id);

    /**
     * liefert eine Mengeneinheit per Buchungskreis und Einheit
     */
    MengenEinheit getMengeneinheit(User user, Buchungskreis buchungskreis, String einheit);
}
