/*
 * Converts an Inventar pojo into the DtaInv data group and back again. The test checks that
 * columns map across differing names, and that quantity and timestamp survive both directions.
 */
package de.ixnovo.Kai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.pojo.Inventar;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class PojoConverterTest {

	@Test
	void inventarToDtaInvAndBack() {
		Inventar inv = new Inventar();
		inv.setMandant("M01");
		inv.setBuckr("0001");
		inv.setNummer("4711");
		inv.setHaupttyp("MOB");
		inv.setBez("Schreibtisch");
		inv.setStandort1("HAUS1");
		inv.setApplid("SAPA");
		inv.setMenge(new BigDecimal("2.500"));
		inv.setDatumzugang(Timestamp.valueOf("2024-03-15 00:00:00"));

		DtaInv dta = PojoConverter.convertToDataGroup(inv, DtaInv.class);
		// Spalten mit anderem Namen als im Pojo (haushalt, bezeichnung, gebaeude, aapplid)
		assertEquals("0001", dta.pKey.manHH.haushalt.getContent());
		assertEquals("Schreibtisch", dta.data.bez.toString().trim());
		assertEquals("HAUS1", dta.data.gebaeude.toString().trim());
		assertEquals("SAPA", dta.data.applid.toString().trim());
		// The timestamp is held in the data group as an eight-digit year, month and day string.
		assertEquals("20240315", dta.data.datumZugang.toInternalString());

		Inventar back = PojoConverter.convertToPojo(dta, new Inventar());
		assertEquals("M01", back.getMandant());
		assertEquals("0001", back.getBuckr());
		assertEquals("4711", back.getNummer());
		assertEquals("MOB", back.getHaupttyp());
		assertEquals("Schreibtisch", back.getBez());
		assertEquals("HAUS1", back.getStandort1());
		assertEquals("SAPA", back.getApplid());
		// compareTo is used instead of equals because the quantity may come back with a different
		// scale than the 2.500 put in, and BigDecimal.equals counts scale.
		assertEquals(0, new BigDecimal("2.5").compareTo(back.getMenge()));
		// Equality holds here because the input's time of day is zero, so nothing is lost in the
		// date-only internal form.
		assertEquals(inv.getDatumzugang(), back.getDatumzugang());
	}
}
