/*
 * A variant of the main feature with an optional maximum inventory count; the license status text
 * shows the count only when it is set.
 */
package de.ixnovo.Kai.pojo;

import java.util.Objects;

public class LizenzFeatureMain extends de.ixnovo.Kai.pojo.LizenzFeature {
    private Integer maxInventarAnzahl;

    @SuppressWarnings("unused")
    protected LizenzFeatureMain() {
    }

    protected LizenzFeatureMain(final Long id, final String name, final String bezeichnung) {
        super(id, name, bezeichnung);
    }

    public Integer getMaxInventarAnzahl() {
        return maxInventarAnzahl;
    }

    public void setMaxInventarAnzahl(Integer maxInventarAnzahl) {
        this.maxInventarAnzahl = maxInventarAnzahl;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LizenzFeatureMain) {
            final LizenzFeatureMain other = (LizenzFeatureMain) obj;
            // super.equals also requires the exact same class. The count is compared null-safely,
            // so null differs from 0.
            return super.equals(obj) && Objects.equals(maxInventarAnzahl, other.maxInventarAnzahl);
        }
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the count so that it stays consistent with equals.
        return Objects.hash(super.hashCode(), maxInventarAnzahl);
    }

    @Override
    public String toString() {
        return "LizenzFeatureMain [id=" + this.getId() + ", name=" + this.getName() + ", bezeichnung=" + this.getBezeichnung() + ", parent=" + this.getParent()
                        + "]";
    }

}
