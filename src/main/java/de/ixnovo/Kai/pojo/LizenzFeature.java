/*
 * Describes one licensable feature by id, name and description, plus a gueltigBis timestamp that
 * controls whether it is licensed. On reading, the Jackson property "type" chooses the subclass.
 * The four constants serve as lookup keys, and LizenzFeature.MAIN is the key that Lizenz uses for
 * the general license check. setGueltigBis moves ordinary timestamps to the end of their day,
 * while null and Long.MAX_VALUE keep their special meanings. The parent link to LizenzVersion and
 * includeFile are not part of equality.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Stored data names its class in "type"; "LizenzFeatureKaidroid", for example, is read back with
 * its device id list. The base class is listed too, so plain features such as BEWEG can be read
 * back.
 */
@JsonTypeInfo (
          use = JsonTypeInfo.Id.NAME
        , include = JsonTypeInfo.As.PROPERTY
        , property = "type"
)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = LizenzFeatureMain.class,     name = "LizenzFeatureMain"),
        @JsonSubTypes.Type(value = LizenzFeatureAnlBu.class,    name = "LizenzFeatureAnlBu"),
        @JsonSubTypes.Type(value = LizenzFeature.class,         name = "LizenzFeature"),
        @JsonSubTypes.Type(value = LizenzFeatureKaidroid.class, name = "LizenzFeatureKaidroid")
})
public class LizenzFeature implements Serializable {
    /** Hauptmodul */
    public static final LizenzFeature MAIN = new LizenzFeatureMain(1L, "GRUND", "Grundfunktionen");

    /** Schnittstelle zur Anlagenbuchhaltung */
    public static final LizenzFeature ANLBU = new LizenzFeatureAnlBu(3L, "ANLBU", "Schnittstelle Anlagenbuchhaltung");

    /** Bewegungsmodul */
    public static final LizenzFeature BEWEG = new LizenzFeature(4L, "BEWEG", "Bewegungen");

    /** KaiDroid */
    public static final LizenzFeature KAIDROID = new LizenzFeatureKaidroid(5L, "KAIDROID", "KaiDroid");

    private Long id;
    private String name;
    private String bezeichnung;

    /** <code>null</code>: nicht lizenziert, {@link Long#MAX_VALUE}: unbefristet lizenziert */
    private Long gueltigBis;

    // Jackson leaves a back-reference property out of the output; the parent is also ignored by
    // equals and hashCode.
    @JsonBackReference
    private LizenzVersion parent;

    // Never written to or read from JSON.
    @JsonIgnore
    private String includeFile;

    protected LizenzFeature() {
        ;
    }

    protected LizenzFeature(final Long id, final String name, final String bezeichnung) {
        this.id = id;
        this.name = name;
        this.bezeichnung = bezeichnung;
        this.includeFile = null;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public LizenzVersion getParent() {
        return parent;
    }

    public void setParent(LizenzVersion parent) {
        this.parent = parent;
    }

    /**
     * Gibt an, ob das Feature in der veralteten Version enthalten ist.
     */
    @JsonIgnore
    public boolean isDeprecated() {
        // Looks this feature up in the shared LizenzVersion.DEPRECATED; any hit counts as
        // deprecated.
        return LizenzVersion.DEPRECATED.getFeature(this) != null;
    }

    public Long getGueltigBis() {
        return gueltigBis;
    }

    /**
     * Defaults timestamps on 23:59:59.
     */
    public void setGueltigBis(Long gueltigBis) {
        // null (not licensed) and Long.MAX_VALUE (unlimited) are stored unchanged. Any other value
        // keeps its date in the default time zone and gets the time 23:59:59. The millisecond
        // field is not touched, so 10:15:30.250 becomes 23:59:59.250.
        if(gueltigBis != null && gueltigBis.compareTo(Long.MAX_VALUE) < 0) {
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(gueltigBis);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            this.gueltigBis = cal.getTimeInMillis();
        }
        else
            this.gueltigBis = gueltigBis;
    }

    public String getIncludeFile() {
        return includeFile;
    }

    public void setIncludeFile(String includeFile) {
        this.includeFile = includeFile;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same four fields as equals, so equal features hash alike.
        result = prime * result + ((bezeichnung == null) ? 0 : bezeichnung.hashCode());
        result = prime * result + ((gueltigBis == null) ? 0 : gueltigBis.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a base LizenzFeature never equals a subclass instance
        // that has the same fields.
        if (getClass() != obj.getClass())
            return false;
        LizenzFeature other = (LizenzFeature) obj;
        if (bezeichnung == null) {
            if (other.bezeichnung != null)
                return false;
        } else if (!bezeichnung.equals(other.bezeichnung))
            return false;
        if (gueltigBis == null) {
            if (other.gueltigBis != null)
                return false;
        } else if (!gueltigBis.equals(other.gueltigBis))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "LizenzFeature [id=" + id + ", name=" + name + ", bezeichnung=" + bezeichnung + ", parent=" + parent + "]";
    }

}
