/*
 * Holds the counters of one inventory or one gang, named by mandant, buckr, abinummer and gangnr.
 * It carries no @Table, @DB or @SKey annotations and no id, unlike the table-mapped beans. equals
 * and hashCode look only at the four identifiers, so two statistics for the same key but with
 * different counts are equal. Every counter is a nullable Integer with its own getter and setter.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * <b>Beschreibung</b> Zählstatistik einer Inventur bzw. eines Gangs
 */
@AutoProperty
public class AbiStatistik implements Serializable, MaBu {

	private String mandant;
	private String buckr;
	private String abinummer;
	/**
	 * May be null for figures that cover a whole inventory. Objects.equals and Objects.hash both
	 * accept null, so two such statistics with the same other three fields are equal and hash
	 * alike.
	 */
	private String gangnr;
	/**
	 * The counters are Integer wrappers, so an unset count is null rather than 0; unboxing one
	 * into int throws NullPointerException, and toString prints it as "null".
	 */
	private Integer anzig;
	private Integer anzcounted;		// gezählt (bearbeitet)
	private Integer anznotcounted;	// nicht gezählt (nicht bearbeitet)
	private Integer anzready;		// gezählt ohne Fehler
	private Integer anznotready;	// gezählt mit Fehler
	private Integer anzunknown;		// gezählt kein Ergebnis
	private Integer anznew;			// neu hinzugefügt
	private Integer anzex;
	private Integer anzunexplained;	// unklarer Inventarsatz
	private Integer anzignored;		// "ignorierte" Sätze
	private Integer anzignorednew;
	
	@Override
	public String getMandant() {
		return mandant;
	}

	@Override
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}

	@Override
	public String getBuckr() {
		return buckr;
	}

	@Override
	public void setBuckr(String buckr) {
		this.buckr = buckr;
	}

	public String getAbinummer() {
		return abinummer;
	}

	public void setAbinummer(String abinummer) {
		this.abinummer = abinummer;
	}

	public String getGangnr() {
		return gangnr;
	}

	public void setGangnr(String gangnr) {
		this.gangnr = gangnr;
	}

	public Integer getAnzig() {
		return anzig;
	}

	public void setAnzig(Integer anzig) {
		this.anzig = anzig;
	}

	public Integer getAnzcounted() {
		return anzcounted;
	}

	public void setAnzcounted(Integer anzcounted) {
		this.anzcounted = anzcounted;
	}

	public Integer getAnznotcounted() {
		return anznotcounted;
	}

	public void setAnznotcounted(Integer anznotcounted) {
		this.anznotcounted = anznotcounted;
	}

	public Integer getAnzready() {
		return anzready;
	}

	public void setAnzready(Integer anzready) {
		this.anzready = anzready;
	}

	public Integer getAnznotready() {
		return anznotready;
	}

	public void setAnznotready(Integer anznotready) {
		this.anznotready = anznotready;
	}

	public Integer getAnzunknown() {
		return anzunknown;
	}

	public void setAnzunknown(Integer anzunknown) {
		this.anzunknown = anzunknown;
	}

	public Integer getAnznew() {
		return anznew;
	}

	public void setAnznew(Integer anznew) {
		this.anznew = anznew;
	}

	public Integer getAnzex() {
		return anzex;
	}

	public void setAnzex(Integer anzex) {
		this.anzex = anzex;
	}

	public Integer getAnzunexplained() {
		return anzunexplained;
	}

	public void setAnzunexplained(Integer anzunexplained) {
		this.anzunexplained = anzunexplained;
	}

	public Integer getAnzignored() {
		return anzignored;
	}

	public void setAnzignored(Integer anzignored) {
		this.anzignored = anzignored;
	}

	public Integer getAnzignorednew() {
		return anzignorednew;
	}

	public void setAnzignorednew(Integer anzignorednew) {
		this.anzignorednew = anzignorednew;
	}

	/**
	 * Objects.hash tolerates nulls, which hash as 0. For example, abinummer "A1", buckr "1000",
	 * gangnr null and mandant "001" give a stable value whatever the counters hold.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(abinummer, buckr, gangnr, mandant);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so subclasses never compare equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AbiStatistik other = (AbiStatistik) obj;
		// Counters are left out on purpose of the comparison, so a refreshed statistic replaces an
		// older one for the same key in a Set only if the caller removes the old one first.
		return Objects.equals(abinummer, other.abinummer)
				&& Objects.equals(buckr, other.buckr)
				&& Objects.equals(gangnr, other.gangnr)
				&& Objects.equals(mandant, other.mandant);
	}

	@Override
	public String toString() {
		// Prints the four identifiers and every counter; unset counts appear as "null".
		return "AbiStatistik [mandant=" + mandant + ", buckr=" + buckr + ", abinummer=" + abinummer + ", gangnr=" + gangnr + ", anzig=" + anzig
				+ ", anzcounted=" + anzcounted + ", anznotcounted=" + anznotcounted + ", anzready=" + anzready + ", anznotready=" + anznotready
				+ ", anzunknown=" + anzunknown + ", anznew=" + anznew + ", anzex=" + anzex + ", anzunexplained=" + anzunexplained + ", anzignored="
				+ anzignored + ", anzignorednew=" + anzignorednew + "]";
	}

}
