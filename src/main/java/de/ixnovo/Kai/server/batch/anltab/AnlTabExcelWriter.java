/*
 * Writes AnlTabFeldDef rows to an Excel file, first stamping each row with the applid and applmode
 * of the given AnlTab, so exported rows match the tableau check done on import.
 */
package de.ixnovo.Kai.server.batch.anltab;

import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.server.batch.ExcelWriter;

public class AnlTabExcelWriter extends ExcelWriter<AnlTabFeldDef> {

    private final AnlTab anlTab;

    public AnlTabExcelWriter(String name, String exportFileName, AnlTab anlTab) {
        super(name, AnlTabFeldDef.class, exportFileName);
        this.anlTab = anlTab;
    }

    @Override
    public void write(AnlTabFeldDef atfd, Throwable exception) {
        atfd.setApplId(anlTab.getApplid());
        atfd.setApplMode(anlTab.getApplmode());
        super.write(atfd, exception);
    }

}
