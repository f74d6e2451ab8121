/*
 * A feature variant that adds an optional extendedAuthentication flag; the license status text
 * mentions it only when the flag is TRUE.
 */
package de.ixnovo.Kai.pojo;

import java.util.Objects;

public class LizenzFeatureAnlBu extends de.ixnovo.Kai.pojo.LizenzFeature {
    private Boolean extendedAuthentication;

    @SuppressWarnings("unused")
    protected LizenzFeatureAnlBu() {
    }

    protected LizenzFeatureAnlBu(final Long id, final String name, final String bezeichnung) {
        super(id, name, bezeichnung);
    }

    public Boolean getExtendedAuthentication() {
        return extendedAuthentication;
    }

    public void setExtendedAuthentication(Boolean extendedAuthentication) {
        this.extendedAuthentication = extendedAuthentication;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof LizenzFeatureAnlBu) {
            LizenzFeatureAnlBu other = (LizenzFeatureAnlBu) obj;
            // super.equals also requires the exact same class. The flag is compared null-safely,
            // so null and FALSE differ.
            return super.equals(obj) && Objects.equals(extendedAuthentication, other.extendedAuthentication);
        }
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the flag so that it stays consistent with equals.
        return Objects.hash(super.hashCode(), extendedAuthentication);
    }

    @Override
    public String toString() {
        return "LizenzFeatureAnlBu [id=" + getId() + ", name=" + getName() + ", bezeichnung=" + getBezeichnung() + ", parent=" + getParent() + "]";
    }

}
