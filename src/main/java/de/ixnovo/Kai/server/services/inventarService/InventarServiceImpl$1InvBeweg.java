/*
 * Pairs one Inventar with its list of BewColValue in final fields, with value-based equality over
 * both components and read accessors named after them.
 */
package de.ixnovo.Kai.server.services.inventarService;

import com.android.tools.r8.RecordTag;

import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.server.batch.anlagen.AnlagenExcelReader$DuF$$ExternalSyntheticRecord0;
import de.ixnovo.Kai.server.batch.anlagen.AnlagenExcelReader$DuF$$ExternalSyntheticRecord1;

import java.util.List;
import java.util.Objects;

// Desugared record pairing an Inventar with its Bewegung values.
final class InventarServiceImpl$1InvBeweg extends RecordTag {
    private final Inventar inv;
    private final List<BewColValue> beweg;

    InventarServiceImpl$1InvBeweg(Inventar inv, List<BewColValue> beweg) {
        this.inv = inv;
        this.beweg = beweg;
    }

    /**
     * Equality needs the same class and both components equal by Objects.equals, so two null
     * components count as equal and a null argument gives false.
     */
    public final boolean equals(Object o) {
        return recordEquals(o);
    }

    /**
     * Passes inv and then beweg, the same order recordEquals and fieldsAsObjects use; a new
     * component must be added to all three.
     */
    public final int hashCode() {
        return AnlagenExcelReader$DuF$$ExternalSyntheticRecord1.m(inv, beweg);
    }

    public final String toString() {
        return AnlagenExcelReader$DuF$$ExternalSyntheticRecord0.m(fieldsAsObjects(),
                InventarServiceImpl$1InvBeweg.class, "inv;beweg");
    }

    public Inventar inv() {
        return inv;
    }

    /**
     * Returns the list reference handed to the constructor, so changes made through it are seen by
     * this pair and by its equals.
     */
    public List<BewColValue> beweg() {
        return beweg;
    }

    private boolean recordEquals(Object o) {
        if (o instanceof InventarServiceImpl$1InvBeweg) {
            InventarServiceImpl$1InvBeweg other = (InventarServiceImpl$1InvBeweg) o;
            if (Objects.equals(inv, other.inv) && Objects.equals(beweg, other.beweg)) {
                return true;
            }
        }
        return false;
    }

    private Object[] fieldsAsObjects() {
        return new Object[]{inv, beweg};
    }
}
