/*
 * Holds the license of one tenant, identified by name and bezeichnung, as a list of versions that
 * each contain features. addVersion stores a serialized clone and sets this tenant as its parent,
 * so the prototypes that are passed in stay unchanged. Feature lookup walks the versions in the
 * order they were added. The list getters return sorted copies rather than the internal list.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import de.ixnovo.Kai.shared.comparator.LizenzFeatureComparator;
import de.ixnovo.Kai.shared.comparator.LizenzVersionComparator;
import de.ixnovo.spring.PojoHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LizenzMandant implements Serializable {

    /**
     * Serialized normally as the managed side of a Jackson reference pair; the version's parent
     * link points back here.
     */
    @JacksonXmlProperty(localName = "LizenzVersion")
    @JacksonXmlElementWrapper(localName = "versionList")
    @JsonManagedReference
    private final List<LizenzVersion> versionList;

    private String name;
    private String bezeichnung;

    public LizenzMandant() {
        this.versionList = new ArrayList<>();
    }

    /**
     * Copies the two values that Lizenz.getMandant matches on, the tenant key and the bezeichnung.
     */
    public LizenzMandant(Mandant m) {
        this();
        this.name = m.getMandant();
        this.bezeichnung = m.getBezeichnung();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public LizenzVersion addVersion(final LizenzVersion version) {
        // Cloning keeps setParent off the version passed in, such as a shared constant. Nothing
        // checks for duplicates, so adding the same version twice stores two entries.
        final LizenzVersion l = (LizenzVersion) PojoHelper.createPojoCloneBySerialization(version);
        l.setParent(this);
        versionList.add(l);
        return l;
    }

    public void removeVersion(LizenzVersion l) {
        // Matches by id rather than by equals, so either a prototype or a stored copy can be
        // passed.
        versionList.remove(getVersion(l));
    }

    public LizenzVersion getVersion(LizenzVersion l) {
        for (LizenzVersion prototype : versionList) {
            if (prototype.getId().equals(l.getId()))
                return prototype;
        }
        return null;
    }

    public List<LizenzVersion> getVersionList() {
        // The copy is sorted by LizenzVersionComparator; changing it does not affect this tenant.
        List<LizenzVersion> result = new ArrayList<>(versionList);
        result.sort(LizenzVersionComparator.getInstance());
        return result;
    }

    public LizenzFeature getFeature(LizenzFeature f) {
        // The versions are searched in insertion order, so if two versions contain the feature,
        // the one added first wins.
        for (LizenzVersion lv : versionList) {
            LizenzFeature lf = lv.getFeature(f);
            if (lf != null)
                return lf;
        }
        return null;
    }

    /**
     * Derived from the versions, so it is kept out of JSON.
     */
    @JsonIgnore
    public List<LizenzFeature> getFeatureList() {
        // Collects the features of every version, so the list can hold duplicates, and sorts them
        // with LizenzFeatureComparator.
        List<LizenzFeature> result = new ArrayList<>();
        for (LizenzVersion version : versionList) {
            result.addAll(version.getFeatureList());
        }
        result.sort(LizenzFeatureComparator.getInstance());
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bezeichnung == null) ? 0 : bezeichnung.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        // The ArrayList hash and equals depend on order, so tenants whose versions were added in a
        // different order differ, even though their sorted getVersionList results may look alike.
        result = prime * result + ((versionList == null) ? 0 : versionList.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LizenzMandant other = (LizenzMandant) obj;
        if (bezeichnung == null) {
            if (other.bezeichnung != null)
                return false;
        } else if (!bezeichnung.equals(other.bezeichnung))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (versionList == null) {
            if (other.versionList != null)
                return false;
        } else if (!versionList.equals(other.versionList))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "LizenzMandant [name=" + name + ", bezeichnung=" + bezeichnung + "]";
    }

}
