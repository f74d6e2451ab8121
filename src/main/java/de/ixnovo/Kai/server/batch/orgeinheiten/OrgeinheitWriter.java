/*
 * Applies imported rows to the org unit service, one Bereich at a time. Each row is first forced
 * onto the job's Buchungskreis. A row with a blank area is then treated as an org unit, and any
 * other row as an area. In INSERT mode the row is saved without a lookup. Every other mode looks
 * up the existing record by its key and copies its id onto the row, or null if no record is found.
 * INSUPD then saves the row either way. UPDATE and DELETE require an existing record and throw a
 * ServiceException when none is found.
 */
package de.ixnovo.Kai.server.batch.orgeinheiten;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import lombok.SneakyThrows;

import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.support.AbstractItemStreamItemWriter;

public class OrgeinheitWriter extends AbstractItemStreamItemWriter<Bereich> {

    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final ImportMode mode;

    public OrgeinheitWriter(String name,
                            ServiceProvider serviceProvider,
                            User user,
                            Buchungskreis buckr,
                            ImportMode mode) {
        setName(name);
        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;
        this.mode = mode;
    }

    /**
     * Overwrites the mandant and buckr that came from the file with the job's Buchungskreis.
     * Because of this, a row can only affect that one Buchungskreis.
     */
    private void setMaBu(MaBu maBu) {
        maBu.setMandant(buckr.getMandant());
        maBu.setBuckr(buckr.getBuckr());
    }

    /**
     * Copies only the key and description fields. The id stays unset, so impOrgEinheit is
     * responsible for it.
     */
    private OrgEinheit createOrgEinheit(Bereich bereich) {
        OrgEinheit einheit = new OrgEinheit();
        einheit.setMandant(bereich.getMandant());
        einheit.setBuckr(bereich.getBuckr());
        einheit.setOrgeinheit(bereich.getOrgeinheit());
        einheit.setBezeichnung(bereich.getBezeichnung());
        return einheit;
    }

    /**
     * SneakyThrows lets checked exceptions from the service calls, and the ServiceException below,
     * leave write without a throws clause. The skip policy then handles them.
     */
    @SneakyThrows
    private void impOrgEinheit(OrgEinheit einheit) {
        if (mode == ImportMode.INSERT) {
            serviceProvider.getOrgEinheitService().saveOrgeinheit(user, einheit);
        } else {
            OrgEinheit exists = serviceProvider.getOrgEinheitService().getOrgeinheit(user, buckr, einheit.getOrgeinheit());
            // The id becomes that of the org unit found under the same key, or null. Example: in
            // UPDATE mode with key "100" and no match, the id is null and the ServiceException
            // below reports "… 100 nicht vorhanden.".
            einheit.setId(exists != null ? exists.getId() : null);
            if (mode == ImportMode.INSUPD)
                serviceProvider.getOrgEinheitService().saveOrgeinheit(user, einheit);
            else if (einheit.getId() == null)
                throw new ServiceException(buckr.getBezeichnungbereich() + " " + einheit.getOrgeinheit() + " nicht vorhanden.");
            else if (mode == ImportMode.UPDATE)
                serviceProvider.getOrgEinheitService().saveOrgeinheit(user, einheit);
            else if (mode == ImportMode.DELETE)
                serviceProvider.getOrgEinheitService().deleteOrgeinheit(user, einheit, true);
        }
    }

    @SneakyThrows
    private void impBereich(Bereich bereich) {
        if (mode == ImportMode.INSERT) {
            serviceProvider.getOrgEinheitService().saveBereich(user, bereich);
        } else {
            Bereich exists = serviceProvider.getOrgEinheitService().getBereich(user, buckr, bereich.getOrgeinheit(), bereich.getBereich());
            bereich.setId(exists != null ? exists.getId() : null);
            if (mode == ImportMode.INSUPD)
                serviceProvider.getOrgEinheitService().saveBereich(user, bereich);
            else if (bereich.getId() == null)
                throw new ServiceException(buckr.getBezeichnungorgeinheit() + " " + bereich.getOrgeinheit()
                        + "/" + bereich.getBereich() + " nicht vorhanden.");
            else if (mode == ImportMode.UPDATE)
                serviceProvider.getOrgEinheitService().saveBereich(user, bereich);
            else if (mode == ImportMode.DELETE)
                serviceProvider.getOrgEinheitService().deleteBereich(user, bereich);
        }
    }

    @Override
    public void write(Chunk<? extends Bereich> chunk) {
        // setMaBu must run before createOrgEinheit, because the org unit copies the already
        // overwritten mandant and buckr. Example: orgeinheit "10" with an empty bereich becomes an
        // org unit row, while bereich "A" becomes area 10/A.
        for (Bereich bereich : chunk.getItems()) {
            setMaBu(bereich);
            if (bereich.getBereich()==null || bereich.getBereich().isBlank())
                impOrgEinheit(createOrgEinheit(bereich));
            else
                impBereich(bereich);
        }
    }
}
