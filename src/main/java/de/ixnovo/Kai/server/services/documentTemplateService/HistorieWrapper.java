/*
 * Prepares one history entry for templates. The timestamp becomes a formatted date and the
 * "Inventargut " prefix is removed from the text. The entry is kept together with its already
 * wrapped detail rows.
 */
package de.ixnovo.Kai.server.services.documentTemplateService;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.pojo.Historie;

import java.util.List;

public class HistorieWrapper {

    private final String datum;
    private final String benutzer;
    private final String text;
    private final List<HisdetailWrapper> hisDetail;

    public HistorieWrapper(Historie historie, List<HisdetailWrapper> hisDetail) {
        StringBuilder datum = new StringBuilder(20);

        String zeitstempel = historie.getZeitstempel();

        // The timestamp is read by position: characters 0-3 are the year, 4-5 the month, 6-7 the
        // day, 8-9 the hour and 10-11 the minute. The output is "DD.MM.YYYY HH:MM". A timestamp
        // that is null or shorter than 12 characters gives an empty date.
        if (zeitstempel != null && zeitstempel.length() >= 12) {
            datum.append(zeitstempel, 6, 8);
            datum.append(".");
            datum.append(zeitstempel, 4, 6);
            datum.append(".");
            datum.append(zeitstempel, 0, 4);

            // The time is appended unless the "hideTimes" parameter is set to something other than
            // "false", compared case-insensitively. It defaults to "false".
            if (B2Parameter.getInstance().get("hideTimes", "false").equalsIgnoreCase("false")) {
                datum.append(" ");
                datum.append(zeitstempel, 8, 10);
                datum.append(":");
                datum.append(zeitstempel, 10, 12);
            }

        }

        this.datum = datum.toString();
        this.benutzer = historie.getUserid();

        String text = historie.getText1();
        // substring(12) removes exactly the 12 characters of "Inventargut ", including the
        // trailing space.
        if (historie.getText1().startsWith("Inventargut "))
                text = text.substring(12);
        this.text = text;

        this.hisDetail = hisDetail;
    }

    public String getDatum() {
        return datum;
    }

    public String getBenutzer() {
        return benutzer;
    }

    public String getText() {
        return text;
    }

    public List<HisdetailWrapper> getDetails() {
        return hisDetail;
    }
}
