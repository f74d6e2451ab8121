package de.ixnovo.DataItems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Basics.B2ByteBuffer;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class B3DataGroupItemTest {

	public static class Satz extends B3DataGroupItem {
		public B2DataElementKeyItem nummer = new B2DataElementKeyItem(10);
		public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
		public B2DataElementDecimalItem menge = new B2DataElementDecimalItem(9, 3, 0);
		public B2DataElementDateItem datum = new B2DataElementDateItem();
		public B2DataElementBooleanItem aktiv = new B2DataElementBooleanItem();

		public Satz() {
			registerItems(true);
		}
	}

	/** Ein älteres Layout desselben Satzes: andere Reihenfolge, ein Feld weniger. */
	public static class AlterSatz extends B3DataGroupItem {
		public B2DataElementStringItem bezeichnung = new B2DataElementStringItem(50);
		public B2DataElementKeyItem nummer = new B2DataElementKeyItem(10);

		public AlterSatz() {
			registerItems(true);
		}
	}

	/** Ein Satz mit vorangestelltem Vorzeichen (sign 5). */
	public static class Buchung extends B3DataGroupItem {
		public B2DataElementDecimalItem saldo = new B2DataElementDecimalItem(5, 2, 5);

		public Buchung() {
			registerItems(true);
		}
	}

	private static B2ByteBuffer geschrieben(B3DataGroupItem satz) {
		B2ByteBuffer buf = new B2ByteBuffer();
		satz.schreibDich(buf);
		buf.position = 0;
		return buf;
	}

	@Test
	void schreibtEinenSatzInBytesUndLiestIhnZurueck() {
		Satz satz = new Satz();
		satz.nummer.fromExternalString("4711");
		satz.bezeichnung.setContent("Bürostuhl");
		satz.menge.setContent(new BigDecimal("2.500"));
		satz.datum.setContent("20261216");
		satz.aktiv.setContent(true);

		Satz gelesen = new Satz();
		gelesen.liesDich(geschrieben(satz));

		assertEquals("4711", gelesen.nummer.toExternalString().trim());
		assertEquals("Bürostuhl", gelesen.bezeichnung.toExternalString().trim());
		assertEquals(0, new BigDecimal("2.5").compareTo(gelesen.menge.getContent()));
		assertEquals("20261216", gelesen.datum.getContent());
		assertTrue(gelesen.aktiv.getContent());
	}

	@Test
	void ordnetFelderBeimLesenNachNamenZu() {
		AlterSatz alt = new AlterSatz();
		alt.nummer.fromExternalString("12");
		alt.bezeichnung.setContent("Regal");

		Satz gelesen = new Satz();
		gelesen.liesDich(geschrieben(alt));

		assertEquals("12", gelesen.nummer.toExternalString().trim());
		assertEquals("Regal", gelesen.bezeichnung.toExternalString().trim());
		assertEquals(0, BigDecimal.ZERO.compareTo(gelesen.menge.getContent()));
	}

	@Test
	void schreibtBetragMitVorangestelltemVorzeichenUndAllenVorkommastellen() {
		Buchung buchung = new Buchung();
		buchung.saldo.setContent(new BigDecimal("123.45"));

		Buchung gelesen = new Buchung();
		gelesen.liesDich(geschrieben(buchung));

		assertEquals("+123,45", gelesen.saldo.toExternalString());
		assertEquals(0, new BigDecimal("123.45").compareTo(gelesen.saldo.getContent()));
	}
}
