/*
 * Holds one row of the suchfelder table: an identity key, a mandant/nummer pair, and thirty
 * free-text search slots. Each field carries @DB metadata giving its java.sql.Types code and a
 * column length. The mandant and nummer fields both carry @SKey with the same name, so together
 * they form one secondary key. Each slot can be read or written by its own named accessor or by
 * number through getSuchfeld and setSuchfeld, and both routes act on the same fields. Equality and
 * hashing use only the mandant/nummer pair, so the id and the slot contents have no effect on
 * them.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Maintenance class for table SUCHFELDER, holding up to 30 search fields per
 * mandant and nummer.
 */
@Table("suchfelder")
@AutoProperty
public class Suchfelder implements Serializable, Id {

	public static final String SKEY_MANDANT_NUMMER = "SKEY_MANDANT_NUMMER";

	/**
	 * The row key is mapped as BIGINT and flagged identity. It is a Long rather than a long, so it
	 * can be null until a value is set, and equals, hashCode and toString all handle a null id.
	 */
	@DB(jdbcType = Types.BIGINT)
	@PKey(identity = true)
	private Long id;

	/**
	 * Mandant is limited to 3 characters by its column length and is the first half of the
	 * secondary key. The field is not checked against that length here, and it takes part in
	 * equals and hashCode.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 3)
	@SKey(namen = SKEY_MANDANT_NUMMER)
	private String mandant;

	@DB(jdbcType = Types.VARCHAR, len = 30)
	@SKey(namen = SKEY_MANDANT_NUMMER)
	private String nummer;

	/**
	 * All thirty slots, suchfeld1 to suchfeld30, are VARCHAR columns of length 255, and each is
	 * numbered 1 to 30 for the indexed accessors further down. A new slot would need its field,
	 * its named accessors, a case in both switches, and an entry in toString.
	 */
	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld1;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld2;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld3;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld4;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld5;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld6;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld7;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld8;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld9;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld10;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld11;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld12;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld13;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld14;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld15;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld16;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld17;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld18;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld19;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld20;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld21;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld22;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld23;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld24;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld25;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld26;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld27;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld28;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld29;

	@DB(jdbcType = Types.VARCHAR, len = 255)
	private String suchfeld30;

	/**
	 * The id accessors implement the Id interface, which gives code typed against Id access to the
	 * key without knowing this class.
	 */
	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getMandant() {
		return mandant;
	}

	public void setMandant(String mandant) {
		this.mandant = mandant;
	}

	public String getNummer() {
		return nummer;
	}

	public void setNummer(String nummer) {
		this.nummer = nummer;
	}

	/**
	 * The named accessors for each slot read and write the same field that getSuchfeld and
	 * setSuchfeld reach by number, so a value set one way is visible the other way.
	 */
	public String getSuchfeld1() {
		return suchfeld1;
	}

	public void setSuchfeld1(String suchfeld1) {
		this.suchfeld1 = suchfeld1;
	}

	public String getSuchfeld2() {
		return suchfeld2;
	}

	public void setSuchfeld2(String suchfeld2) {
		this.suchfeld2 = suchfeld2;
	}

	public String getSuchfeld3() {
		return suchfeld3;
	}

	public void setSuchfeld3(String suchfeld3) {
		this.suchfeld3 = suchfeld3;
	}

	public String getSuchfeld4() {
		return suchfeld4;
	}

	public void setSuchfeld4(String suchfeld4) {
		this.suchfeld4 = suchfeld4;
	}

	public String getSuchfeld5() {
		return suchfeld5;
	}

	public void setSuchfeld5(String suchfeld5) {
		this.suchfeld5 = suchfeld5;
	}

	public String getSuchfeld6() {
		return suchfeld6;
	}

	public void setSuchfeld6(String suchfeld6) {
		this.suchfeld6 = suchfeld6;
	}

	public String getSuchfeld7() {
		return suchfeld7;
	}

	public void setSuchfeld7(String suchfeld7) {
		this.suchfeld7 = suchfeld7;
	}

	public String getSuchfeld8() {
		return suchfeld8;
	}

	public void setSuchfeld8(String suchfeld8) {
		this.suchfeld8 = suchfeld8;
	}

	public String getSuchfeld9() {
		return suchfeld9;
	}

	public void setSuchfeld9(String suchfeld9) {
		this.suchfeld9 = suchfeld9;
	}

	public String getSuchfeld10() {
		return suchfeld10;
	}

	public void setSuchfeld10(String suchfeld10) {
		this.suchfeld10 = suchfeld10;
	}

	public String getSuchfeld11() {
		return suchfeld11;
	}

	public void setSuchfeld11(String suchfeld11) {
		this.suchfeld11 = suchfeld11;
	}

	public String getSuchfeld12() {
		return suchfeld12;
	}

	public void setSuchfeld12(String suchfeld12) {
		this.suchfeld12 = suchfeld12;
	}

	public String getSuchfeld13() {
		return suchfeld13;
	}

	public void setSuchfeld13(String suchfeld13) {
		this.suchfeld13 = suchfeld13;
	}

	public String getSuchfeld14() {
		return suchfeld14;
	}

	public void setSuchfeld14(String suchfeld14) {
		this.suchfeld14 = suchfeld14;
	}

	public String getSuchfeld15() {
		return suchfeld15;
	}

	public void setSuchfeld15(String suchfeld15) {
		this.suchfeld15 = suchfeld15;
	}

	public String getSuchfeld16() {
		return suchfeld16;
	}

	public void setSuchfeld16(String suchfeld16) {
		this.suchfeld16 = suchfeld16;
	}

	public String getSuchfeld17() {
		return suchfeld17;
	}

	public void setSuchfeld17(String suchfeld17) {
		this.suchfeld17 = suchfeld17;
	}

	public String getSuchfeld18() {
		return suchfeld18;
	}

	public void setSuchfeld18(String suchfeld18) {
		this.suchfeld18 = suchfeld18;
	}

	public String getSuchfeld19() {
		return suchfeld19;
	}

	public void setSuchfeld19(String suchfeld19) {
		this.suchfeld19 = suchfeld19;
	}

	public String getSuchfeld20() {
		return suchfeld20;
	}

	public void setSuchfeld20(String suchfeld20) {
		this.suchfeld20 = suchfeld20;
	}

	public String getSuchfeld21() {
		return suchfeld21;
	}

	public void setSuchfeld21(String suchfeld21) {
		this.suchfeld21 = suchfeld21;
	}

	public String getSuchfeld22() {
		return suchfeld22;
	}

	public void setSuchfeld22(String suchfeld22) {
		this.suchfeld22 = suchfeld22;
	}

	public String getSuchfeld23() {
		return suchfeld23;
	}

	public void setSuchfeld23(String suchfeld23) {
		this.suchfeld23 = suchfeld23;
	}

	public String getSuchfeld24() {
		return suchfeld24;
	}

	public void setSuchfeld24(String suchfeld24) {
		this.suchfeld24 = suchfeld24;
	}

	public String getSuchfeld25() {
		return suchfeld25;
	}

	public void setSuchfeld25(String suchfeld25) {
		this.suchfeld25 = suchfeld25;
	}

	public String getSuchfeld26() {
		return suchfeld26;
	}

	public void setSuchfeld26(String suchfeld26) {
		this.suchfeld26 = suchfeld26;
	}

	public String getSuchfeld27() {
		return suchfeld27;
	}

	public void setSuchfeld27(String suchfeld27) {
		this.suchfeld27 = suchfeld27;
	}

	public String getSuchfeld28() {
		return suchfeld28;
	}

	public void setSuchfeld28(String suchfeld28) {
		this.suchfeld28 = suchfeld28;
	}

	public String getSuchfeld29() {
		return suchfeld29;
	}

	public void setSuchfeld29(String suchfeld29) {
		this.suchfeld29 = suchfeld29;
	}

	public String getSuchfeld30() {
		return suchfeld30;
	}

	public void setSuchfeld30(String suchfeld30) {
		this.suchfeld30 = suchfeld30;
	}

	/**
	 * Returns the value of the search field with the given number.
	 * @param index Number of the search field (1 to 30)
	 * @return Value of the search field, or null for any other number
	 */
	public String getSuchfeld(int index) {
		// The result starts as null, so an index with no matching case, such as 0, -1 or 31,
		// returns null. A slot that was never set also returns null, and a caller cannot tell the
		// two cases apart from the result alone.
		String r = null;
		
		// Each case copies exactly one field and then breaks. Without a break, r would be
		// overwritten by the next case's field, so index 7 would return suchfeld8 instead of
		// suchfeld7. The switch has no default, which is why out-of-range numbers keep the initial
		// null.
		switch (index) {
		case 1:
			r = this.suchfeld1;
			break;
		case 2:
			r = this.suchfeld2;
			break;
		case 3:
			r = this.suchfeld3;
			break;
		case 4:
			r = this.suchfeld4;
			break;
		case 5:
			r = this.suchfeld5;
			break;
		case 6:
			r = this.suchfeld6;
			break;
		case 7:
			r = this.suchfeld7;
			break;
		case 8:
			r = this.suchfeld8;
			break;
		case 9:
			r = this.suchfeld9;
			break;
		case 10:
			r = this.suchfeld10;
			break;
		case 11:
			r = this.suchfeld11;
			break;
		case 12:
			r = this.suchfeld12;
			break;
		case 13:
			r = this.suchfeld13;
			break;
		case 14:
			r = this.suchfeld14;
			break;
		case 15:
			r = this.suchfeld15;
			break;
		case 16:
			r = this.suchfeld16;
			break;
		case 17:
			r = this.suchfeld17;
			break;
		case 18:
			r = this.suchfeld18;
			break;
		case 19:
			r = this.suchfeld19;
			break;
		case 20:
			r = this.suchfeld20;
			break;
		case 21:
			r = this.suchfeld21;
			break;
		case 22:
			r = this.suchfeld22;
			break;
		case 23:
			r = this.suchfeld23;
			break;
		case 24:
			r = this.suchfeld24;
			break;
		case 25:
			r = this.suchfeld25;
			break;
		case 26:
			r = this.suchfeld26;
			break;
		case 27:
			r = this.suchfeld27;
			break;
		case 28:
			r = this.suchfeld28;
			break;
		case 29:
			r = this.suchfeld29;
			break;
		case 30:
			r = this.suchfeld30;
			break;
		}
		
		return r;
	}

	/**
	 * Stores value in the slot with the given number, from 1 to 30. Any other index matches no
	 * case, so the call returns without an exception and changes nothing; for example,
	 * setSuchfeld(31, "x") leaves all thirty slots as they were. The value is stored as given,
	 * null included, with no check against the 255-character column length.
	 */
	public void setSuchfeld(int index, String value) {
		switch (index) {
		case 1:
			this.suchfeld1 = value;
			break;
		case 2:
			this.suchfeld2 = value;
			break;
		case 3:
			this.suchfeld3 = value;
			break;
		case 4:
			this.suchfeld4 = value;
			break;
		case 5:
			this.suchfeld5 = value;
			break;
		case 6:
			this.suchfeld6 = value;
			break;
		case 7:
			this.suchfeld7 = value;
			break;
		case 8:
			this.suchfeld8 = value;
			break;
		case 9:
			this.suchfeld9 = value;
			break;
		case 10:
			this.suchfeld10 = value;
			break;
		case 11:
			this.suchfeld11 = value;
			break;
		case 12:
			this.suchfeld12 = value;
			break;
		case 13:
			this.suchfeld13 = value;
			break;
		case 14:
			this.suchfeld14 = value;
			break;
		case 15:
			this.suchfeld15 = value;
			break;
		case 16:
			this.suchfeld16 = value;
			break;
		case 17:
			this.suchfeld17 = value;
			break;
		case 18:
			this.suchfeld18 = value;
			break;
		case 19:
			this.suchfeld19 = value;
			break;
		case 20:
			this.suchfeld20 = value;
			break;
		case 21:
			this.suchfeld21 = value;
			break;
		case 22:
			this.suchfeld22 = value;
			break;
		case 23:
			this.suchfeld23 = value;
			break;
		case 24:
			this.suchfeld24 = value;
			break;
		case 25:
			this.suchfeld25 = value;
			break;
		case 26:
			this.suchfeld26 = value;
			break;
		case 27:
			this.suchfeld27 = value;
			break;
		case 28:
			this.suchfeld28 = value;
			break;
		case 29:
			this.suchfeld29 = value;
			break;
		case 30:
			this.suchfeld30 = value;
			break;
		}
	}

	/**
	 * The hash uses only mandant and nummer, the same fields equals compares, so equal objects
	 * always hash alike. Changing either field while the object sits in a hash-based collection
	 * changes its hash and can make it impossible to find there.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(mandant, nummer);
	}

	@Override
	public boolean equals(Object obj) {
		// A reference to the same object is equal at once, without comparing fields.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass rather than using instanceof means an object of a subclass is never
		// equal to a plain Suchfelder, even with the same key.
		if (getClass() != obj.getClass())
			return false;
		Suchfelder other = (Suchfelder) obj;
		// Two objects with the same mandant and nummer are equal even when their ids or slot
		// values differ. Objects.equals treats two null values as equal, so two objects with both
		// key fields null are equal too.
		return Objects.equals(mandant, other.mandant) && Objects.equals(nummer, other.nummer);
	}

	@Override
	public String toString() {
		// Lists id, the key fields, and all thirty slots in numeric order. Unset fields print as
		// the text null, and a field added to the class shows up here only if it is added to this
		// string by hand.
		return "Suchfelder [id=" + id + ", mandant=" + mandant + ", nummer=" + nummer + ", suchfeld1=" + suchfeld1
				+ ", suchfeld2=" + suchfeld2 + ", suchfeld3=" + suchfeld3 + ", suchfeld4=" + suchfeld4 + ", suchfeld5="
				+ suchfeld5 + ", suchfeld6=" + suchfeld6 + ", suchfeld7=" + suchfeld7 + ", suchfeld8=" + suchfeld8
				+ ", suchfeld9=" + suchfeld9 + ", suchfeld10=" + suchfeld10 + ", suchfeld11=" + suchfeld11
				+ ", suchfeld12=" + suchfeld12 + ", suchfeld13=" + suchfeld13 + ", suchfeld14=" + suchfeld14
				+ ", suchfeld15=" + suchfeld15 + ", suchfeld16=" + suchfeld16 + ", suchfeld17=" + suchfeld17
				+ ", suchfeld18=" + suchfeld18 + ", suchfeld19=" + suchfeld19 + ", suchfeld20=" + suchfeld20
				+ ", suchfeld21=" + suchfeld21 + ", suchfeld22=" + suchfeld22 + ", suchfeld23=" + suchfeld23
				+ ", suchfeld24=" + suchfeld24 + ", suchfeld25=" + suchfeld25 + ", suchfeld26=" + suchfeld26
				+ ", suchfeld27=" + suchfeld27 + ", suchfeld28=" + suchfeld28 + ", suchfeld29=" + suchfeld29
				+ ", suchfeld30=" + suchfeld30 + "]";
	}
}
