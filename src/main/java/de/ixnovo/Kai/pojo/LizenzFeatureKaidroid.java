/*
 * A feature variant that holds the ids of registered devices; the license status text reports how
 * many there are. The list object is created once and only its contents change.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class LizenzFeatureKaidroid extends LizenzFeature {

    /**
     * In XML the list is wrapped in droidIdList, and each id is a "string" element.
     */
    @JacksonXmlProperty(localName = "string")
    @JacksonXmlElementWrapper(localName = "droidIdList")
    private final Collection<String> droidIdList;

    protected LizenzFeatureKaidroid() {
        droidIdList = new ArrayList<>();
    }

    protected LizenzFeatureKaidroid(final Long id, final String name, final String beschreibung) {
        super(id, name, beschreibung);
        droidIdList = new ArrayList<>();
    }

    public Collection<String> getIdList() {
        // A read-only view that reflects later setIdList calls; callers cannot change the ids
        // through it.
        return Collections.unmodifiableCollection(droidIdList);
    }

    /**
     * Replaces the contents in place: clear runs first, so passing null leaves the list empty
     * before addAll throws NullPointerException.
     */
    public void setIdList(Collection<String> l) {
        droidIdList.clear();
        droidIdList.addAll(l);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Base hash times 31 plus the list hash; for example, base 7 and list hash 3 give 220.
        int result = super.hashCode() * prime;
        result += (droidIdList == null) ? 0 : droidIdList.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // super.equals already rejects null and other classes.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        LizenzFeatureKaidroid other = (LizenzFeatureKaidroid) obj;
        // The lists are compared in order, so the same ids in a different order make two features
        // unequal.
        if (droidIdList == null) {
            if (other.droidIdList != null)
                return false;
        } else if (!droidIdList.equals(other.droidIdList))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "LizenzFeatureMain [id=" + this.getId() + ", name=" + this.getName() + ", bezeichnung=" + this.getBezeichnung() + ", parent=" + this.getParent()
                        + ", droidIdList=" + droidIdList + "]";
    }

}
