package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import de.ixnovo.Kai.Const;
import de.ixnovo.spring.PojoHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds one LizenzMandant entry per licensed Mandant.
 */
public class Lizenz implements Serializable {
    public static final int LIC_MAXLEN = 16777215;

    @JacksonXmlProperty(localName = "LizenzMandant")
    @JacksonXmlElementWrapper(localName = "mandantList")
    private List<LizenzMandant> mandantList;

    private String name;
    private String version;

    public Lizenz() {
        this.mandantList = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Liefert einen LizenzMandant für den gegebenen Mandanten.
     */
    public LizenzMandant getMandant(final Mandant mandant) {
        // Both the name and the Bezeichnung must match, so a renamed Mandant is not found until
        // updateMandantBezeichnung has run.
        for (LizenzMandant elem : mandantList) {
            if (elem.getName().equals(mandant.getMandant()) && elem.getBezeichnung().equals(mandant.getBezeichnung()))
                return elem;
        }
        return null;
    }

    /**
     * Erstellt eine neue Lizenz zu einem Mandanten mit der Basis-Lizenz.
     *
     * @return falls bereits vorhanden: <code>null</code>
     */
    public LizenzMandant addMandant(final LizenzMandant mandant) {
        return addMandant(mandant, LizenzVersion.STANDARD);
    }

    /**
     * Erstellt eine neue Lizenz zu einem Mandanten mit der gegebenen Version.
     *
     * @return falls bereits vorhanden: <code>null</code>
     */
    public LizenzMandant addMandant(final LizenzMandant mandant, final LizenzVersion version) {
        // contains uses LizenzMandant.equals, which also compares Bezeichnung and versions, so the
        // same name with different versions is added as a new entry.
        if (!mandantList.contains(mandant)) {
            // The list keeps a clone, so the version is added to the clone and the caller's object
            // stays unchanged.
            final LizenzMandant m = (LizenzMandant) PojoHelper.createPojoCloneBySerialization(mandant);
            if (mandantList.add(m)) {
                m.addVersion(version);
                return m;
            }
        }
        return null;
    }

    /**
     * Aktualisiert die Bezeichnung des Mandanten.
     *
     * @return <code>null</code>, wenn der Mandant nicht vorhanden ist
     */
    public LizenzMandant updateMandantBezeichnung(final LizenzMandant mandant) {
        for(LizenzMandant elem : mandantList) {
            // getVersionList returns sorted copies, so versions added in a different order still
            // match here.
            if(elem.getName().equals(mandant.getName()) && Objects.equals(elem.getVersionList(), mandant.getVersionList())) {
                elem.setBezeichnung(mandant.getBezeichnung());
                return elem;
            }
        }
        return null;
    }

    /**
     * Entfernen einer Lizenz eines Mandanten. Man sollte danach auf jeden Fall ein {@link #cleanup()} ausführen.
     */
    public boolean removeMandant(final LizenzMandant mandant) {
        return mandantList.remove(mandant);
    }

    /**
     * Liefert eine Kopie der Liste der Mandanten.
     */
    public List<LizenzMandant> getMandantList() {
        return new ArrayList<>(mandantList);
    }

    /**
     * Gibt an, ob überhaupt Einträge vorhanden sind.
     */
    public boolean hasMandanten() {
        return !mandantList.isEmpty();
    }

    /**
     * Prüft, ob der Mandant generell lizenziert ist.
     *
     * @see #isLizenziert(LizenzMandant, LizenzFeature)
     * @see LizenzFeature#MAIN
     */
    public boolean isLizenziert(Mandant mandant) {
        return isLizenziert(mandant, LizenzFeature.MAIN);
    }

    /**
     * Prüft, ob der Mandant generell lizenziert ist.
     *
     * @see #isLizenziert(LizenzMandant, LizenzFeature)
     * @see LizenzFeature#MAIN
     */
    public boolean isLizenziert(LizenzMandant mandant) {
        return isLizenziert(mandant, LizenzFeature.MAIN);
    }

    /**
     * Prüft, ob der Mandant eine gültige Lizenz für ein Feature besitzt.
     *
     * @param feature ein LizenzFeature
     * @see #isLizenziert(LizenzMandant, LizenzFeature)
     */
    public boolean isLizenziert(Mandant mandant, LizenzFeature feature) {
        return isLizenziert(getMandant(mandant), feature);
    }

    /**
     * Prüft, ob der Mandant eine gültige Lizenz für ein Feature besitzt.
     *
     * @param feature ein LizenzFeature
     */
    public boolean isLizenziert(LizenzMandant mandant, LizenzFeature feature) {
        // An unknown Mandant (null) or a missing feature counts as not licensed.
        if (mandant != null) {
            final LizenzFeature f = mandant.getFeature(feature);
            if (f != null) {
                return checkGueltigBis(f);
            }
        }
        return false;
    }

    /**
     * Entfernt nicht lizenzierte Mandanten.
     */
    public void cleanup() {
        // Iterates over a copy because removeMandant changes mandantList; the live list would
        // throw ConcurrentModificationException.
        for (LizenzMandant m : getMandantList()) {
            boolean removable = true;
            for (LizenzFeature f : m.getFeatureList()) {
                // Any feature with a date keeps the Mandant, even if that date has already passed;
                // only entries without any dated feature are removed.
                if (f.getGueltigBis() != null) {
                    // mindestens ein Feature definiert, dann reicht das
                    removable = false;
                    break;
                }
            }
            if (removable) {
                removeMandant(m);
            }
        }
    }

    /**
     * Prüft, ob die lizenzierte Gültigkeit noch nicht abgelaufen ist.
     */
    private static boolean checkGueltigBis(final LizenzFeature f) {
        final Long gb = f != null ? f.getGueltigBis() : null;
        // null is not licensed, Long.MAX_VALUE is unlimited, and any other value must not be
        // earlier than now.
        return gb != null && (gb.equals(Long.MAX_VALUE) || gb.compareTo(System.currentTimeMillis()) >= 0);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mandantList == null) ? 0 : mandantList.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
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
        Lizenz other = (Lizenz) obj;
        if (mandantList == null) {
            if (other.mandantList != null)
                return false;
        } else if (!mandantList.equals(other.mandantList))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Lizenz [name=" + name + ", version=" + version + "]";
    }

    /**
     * Liefert den Lizenzstatus, ggf. mit Gültigkeitsdatum.
     */
    public static String getStatusText(final LizenzFeature f) {
        // For a null feature the text is empty.
        if (f == null)
            return "";
        final StringBuilder sb = new StringBuilder(100);

        // Lizenziert?
        if (f.getGueltigBis() == null) {
            sb.append("nicht lizenziert");
        }
        else if (f.getGueltigBis().equals(Long.MAX_VALUE)) {
            sb.append("lizenziert");
        }
        else if (f.getGueltigBis().compareTo(System.currentTimeMillis()) >= 0) {
            sb.append("Lizenz g\u00fcltig bis ").append(Const.SDF_ddMMyyyy.format(f.getGueltigBis()));
        }
        else {
            sb.append("Lizenz am ").append(Const.SDF_ddMMyyyy.format(f.getGueltigBis())).append(" abgelaufen");
        }

        // featurespezifische Daten
        if (f instanceof LizenzFeatureMain) {
            LizenzFeatureMain main = (LizenzFeatureMain) f;
            if (main.getMaxInventarAnzahl() != null)
                sb.append(", Max.Inventare: " + main.getMaxInventarAnzahl());
        }
        else if (f instanceof LizenzFeatureKaidroid) {
            final LizenzFeatureKaidroid x = (LizenzFeatureKaidroid) f;
            sb.append(", ").append(x.getIdList().size()).append(" Ger\u00e4te registriert.");
        }
        else if(f instanceof LizenzFeatureAnlBu) {
            LizenzFeatureAnlBu x = (LizenzFeatureAnlBu) f;
            if(Boolean.TRUE.equals(x.getExtendedAuthentication()))
                sb.append(", erweiterte Authentifizierung");
        }
        // The deprecated note always comes last.
        if (f.isDeprecated())
            sb.append(", veraltet");
        return sb.toString();
    }

}
