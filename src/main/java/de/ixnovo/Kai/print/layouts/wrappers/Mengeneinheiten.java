/*
 * Builds the Mengeneinheiten print list in the constructor. It loads the MengenEinheit entries of
 * buchungskreisFrom through the service, sorts them with MengenEinheitComparator and wraps each
 * one as a non-bold MengeneinheitWrapper, which getMengeneinheiten then returns.
 */
package de.ixnovo.Kai.print.layouts.wrappers;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.MengenEinheitComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Mengeneinheiten {
   private final String titel;
   private final String meBez;
   private final List mengeneinheiten;

   public Mengeneinheiten(ServiceProvider serviceProvider, User user, Buchungskreis buchungskreisFrom, Buchungskreis buchungskreisTo, Map printParameters) {
      titel = "Mengeneinheiten";
      meBez = "Einheit";
      mengeneinheiten = new ArrayList();

      // Only a Boolean TRUE under "EXTENDED" turns this on; a missing key or any other value
      // leaves it false.
      boolean inclH0 = Boolean.TRUE.equals(printParameters.get("EXTENDED"));

      List<MengenEinheit> mengenEinheiten = serviceProvider.getMengenEinheitService()
            .getAllMengeneinheiten(user, buchungskreisFrom, inclH0);

      mengenEinheiten.stream()
            .sorted((java.util.Comparator<MengenEinheit>) MengenEinheitComparator.getInstance())
            .forEach(me -> mengeneinheiten.add(
                  new MengeneinheitWrapper(me.getBuckr().equals(buchungskreisFrom.getBuckr())?"":me.getBuckr()
                        , me.getEinheit(), me.getBezeichnung(), Boolean.FALSE)));
   }

   public List getMengeneinheiten() {
      return mengeneinheiten;
   }
}
